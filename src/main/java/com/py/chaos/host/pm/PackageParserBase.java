/*
 * Parses an APK through the platform's hidden package parser, reached via reflection wrappers, and
 * indexes the parsed components for lookup. The static factory picks a subclass by SDK level. Its
 * constructor runs the subclass's parse, then collectComponents. collectComponents walks the
 * parsed package's activities, receivers, services and providers and fills per-kind maps, keyed by
 * ComponentName, of raw parser objects, copied intent filters and generated info objects. Every
 * generated info passes through the process-name fix-up, so application and component process
 * names are filled in before callers see them. The resolve methods match an Intent against the
 * stored filters and build a ResolveInfo for the first hit.
 */
package com.py.chaos.host.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.util.StubUtils;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CReceiverInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.content.pm.PackageParser;
import ref.android.content.pm.PackageParserP;

/**
 * Subclasses supply the SDK-specific parsing and info creation. This base class owns the component
 * indexes and the process-name rules applied to every info it hands out.
 */
public abstract class PackageParserBase {
    /**
     * Starts at 0 and is not changed in this class; only subclasses can move it, and getStatus
     * reports it.
     */
    protected int status = 0;

    protected String packageName;

    protected String processName;

    /**
     * Shared by every instance and filled once, by the first create call that receives a non-null
     * Context, from the host package's PackageInfo.gids.
     */
    protected static int[] gids;

    /**
     * Set even when the host lookup throws, so a failed lookup is not retried and gids stays at
     * its previous value.
     */
    protected static boolean gidsLoaded = false;

    /**
     * Raw object from the hidden parser, set by subclasses. This class only exposes it through
     * getParserObj and toString.
     */
    protected Object parserObj;

    /**
     * Parsed package object that every reflective read in collectComponents,
     * getRequestedPermissions and setSignatures goes through. It must be set by parse before those
     * run.
     */
    protected Object packageObj;

    protected File apkFile;

    /**
     * Raw parser component objects keyed by package name plus class name. The resolve methods look
     * them up again to regenerate an info with the caller's flags.
     */
    private final Map<ComponentName, Object> activityObjs = new HashMap<>();

    private final Map<ComponentName, Object> providerObjs = new HashMap<>();

    private final Map<ComponentName, Object> serviceObjs = new HashMap<>();

    private final Map<ComponentName, Object> receiverObjs = new HashMap<>();

    /**
     * Per-component copies of the parser's intent filter lists, built in collectComponents. Each
     * of the four filter maps is read and written only while holding its own lock.
     */
    private final Map<ComponentName, List<IntentFilter>> activityIntents = new HashMap<>();

    private final Map<ComponentName, List<IntentFilter>> serviceIntents = new HashMap<>();

    private final Map<ComponentName, List<IntentFilter>> providerIntents = new HashMap<>();

    private final Map<ComponentName, List<IntentFilter>> receiverIntents = new HashMap<>();

    /**
     * Infos built once with flags 0 and with process names fixed. The resolve methods only use
     * these to enumerate component names, not as their result.
     */
    private final Map<ComponentName, ActivityInfo> activityInfos = new HashMap<>();

    private final Map<ComponentName, ServiceInfo> serviceInfos = new HashMap<>();

    private final Map<ComponentName, ProviderInfo> providerInfos = new HashMap<>();

    private final Map<ComponentName, ActivityInfo> receiverActivityInfos = new HashMap<>();

    /**
     * Filled without locking. The getters return these maps directly, so callers see and can
     * change the live contents.
     */
    private final Map<String, PermissionInfo> permissions = new HashMap<>();

    private final Map<String, PermissionGroupInfo> permissionGroups = new HashMap<>();


    /**
     * parse and collectComponents run inside this constructor, before any subclass field
     * initializers have run. Subclass overrides can rely only on apkFile and on the maps declared
     * here, which are already initialized.
     */
    public PackageParserBase(String apkPath, int flags, int extraFlags) {
        apkFile = new File(apkPath);
        initComponents(flags, extraFlags);
    }

    /**
     * The gid load happens before the SDK check and is skipped while context is null, so a later
     * call with a context still loads them. The newest matching branch wins: Android 13 or later
     * gets the adapter, then 9 or later, then 6 or later, and anything older falls back to the
     * KitKat parser. The last argument is the same constant in every branch.
     */
    public static PackageParserBase create(Context context, String apkPath, int flags) {
        if (!gidsLoaded && context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                gids = packageInfo.gids;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            gidsLoaded = true;
        }
        if (SdkChecks.isAndroid13OrLater()) {
            return new PackageParserAdapter(apkPath, flags, 4);
        }
        if (SdkChecks.isAndroid9OrLater()) {
            return new PiePackage(apkPath, flags, 4);
        }

        if (SdkChecks.isAndroid6OrLater()) {
            return new MarshmallowPackage(apkPath, flags, 4);
        }
        return new KitKatPackage(apkPath, flags, 4);
    }

    /**
     * Fills exactly one of activityInfo, serviceInfo or providerInfo according to the runtime
     * type. A receiver's ActivityInfo therefore lands in activityInfo. Both arguments must be
     * non-null, because packageName and getPriority are read from them unconditionally. The
     * priority is copied from the filter, specificIndex is fixed at 1 and preferredOrder at 0.
     */
    public static ResolveInfo buildResolveInfo(ComponentInfo componentInfo, IntentFilter filter) {
        ResolveInfo info = new ResolveInfo();
        if (componentInfo instanceof ActivityInfo) {
            info.activityInfo = (ActivityInfo) componentInfo;
        } else if (componentInfo instanceof ServiceInfo) {
            info.serviceInfo = (ServiceInfo) componentInfo;
        } else if (componentInfo instanceof ProviderInfo) {
            info.providerInfo = (ProviderInfo) componentInfo;
        }
        info.filter = filter;
        info.resolvePackageName = componentInfo.packageName;
        info.labelRes = componentInfo.labelRes;
        info.icon = componentInfo.icon;
        info.specificIndex = 1;
        info.priority = filter.getPriority();
        info.preferredOrder = 0;
        return info;
    }

    /**
     * Changes the object in place and also returns it. A null process name becomes the package
     * name, for example "com.a.b" with no android:process gives "com.a.b". A non-null one is
     * replaced by whatever StubUtils.resolveProcessName returns for it and the package name.
     */
    private static <T extends ApplicationInfo> T fixApplicationProcessName(T applicationInfo) {
        if (applicationInfo.processName == null) {
            applicationInfo.processName = applicationInfo.packageName;
        } else {
            applicationInfo.processName = StubUtils
                    .resolveProcessName(applicationInfo.processName, applicationInfo.packageName);
        }
        return applicationInfo;
    }

    /**
     * Reads the info field of a raw parser activity and fixes its process names. Unlike
     * generateActivityInfo, this static method bypasses the subclass's createActivityInfo.
     */
    public static ActivityInfo getActivityInfo(Object activity) {
        ActivityInfo activityInfo = PackageParser.Activity.info.get(activity);
        return fixComponentProcessName(activityInfo);
    }

    /**
     * The application is fixed first so that a component without its own process inherits the
     * already-resolved application process name rather than the raw one.
     * componentInfo.applicationInfo must be non-null.
     */
    private static <T extends ComponentInfo> T fixComponentProcessName(T componentInfo) {
        fixApplicationProcessName(componentInfo.applicationInfo);
        if (componentInfo.processName == null) {
            componentInfo.processName = componentInfo.applicationInfo.processName;
        } else {
            componentInfo.processName = StubUtils
                    .resolveProcessName(componentInfo.processName, componentInfo.packageName);
        }
        return componentInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public Object getParserObj() {
        return parserObj;
    }

    public Map<String, PermissionGroupInfo> getPermissionGroups() {
        return permissionGroups;
    }

    public Map<String, PermissionInfo> getPermissions() {
        return permissions;
    }

    /**
     * Returns a fresh snapshot list in HashMap order, so the order is unspecified. Changing the
     * list does not touch the index.
     */
    public List<ProviderInfo> getProviderInfos() {
        return new ArrayList<>(providerInfos.values());
    }

    public List<IntentFilter> getProviderIntents(ComponentName componentName) {
        synchronized (providerIntents) {
            return providerIntents.get(componentName);
        }
    }

    public Object getProviderObject(ComponentName componentName) {
        synchronized (providerObjs) {
            return providerObjs.get(componentName);
        }
    }

    /**
     * Returns a snapshot of the receiver infos built in collectComponents, which are ActivityInfo
     * objects as the hidden parser models receivers.
     */
    public List<ActivityInfo> getReceiverActivityInfos() {
        return new ArrayList<>(receiverActivityInfos.values());
    }

    public List<IntentFilter> getReceiverIntents(ComponentName componentName) {
        synchronized (receiverIntents) {
            return receiverIntents.get(componentName);
        }
    }

    public Object getReceiverObject(ComponentName componentName) {
        synchronized (receiverObjs) {
            return receiverObjs.get(componentName);
        }
    }

    /**
     * Reads straight from packageObj on every call rather than from a cached copy.
     */
    public List<String> getRequestedPermissions() {
        return PackageParser.Package.requestedPermissions.get(packageObj);
    }

    public List<ServiceInfo> getServiceInfos() {
        return new ArrayList<>(serviceInfos.values());
    }

    public List<IntentFilter> getServiceIntents(ComponentName componentName) {
        synchronized (serviceIntents) {
            return serviceIntents.get(componentName);
        }
    }

    public Object getServiceObject(ComponentName componentName) {
        synchronized (serviceObjs) {
            return serviceObjs.get(componentName);
        }
    }

    public String getProcessName() {
        return processName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The order matters: collectComponents reads packageName and packageObj, which parse is
     * expected to have set. extraFlags is accepted but not forwarded.
     */
    public void initComponents(int flags, int extraFlags) {
        parse(flags);
        collectComponents(flags);
    }

    /**
     * Flag bit 2 asks the subclass to prepare its cache before collection, and bit 1 enables all
     * collection. With flags 3 both happen, and with flags 0 every map stays empty and all resolve
     * calls return null.
     */
    public void collectComponents(int flags) {
        if ((flags & 2) != 0) {
            prepareCache(0);
        }
        if ((flags & 1) != 0) {
            // The ComponentName uses this instance's packageName with the parser's class name,
            // which is the key every lookup and resolve method rebuilds from an info's packageName
            // and name.
            for (Object activity : PackageParser.Package.activities.get(packageObj)) {
                ComponentName componentName = new ComponentName(packageName, PackageParser.Component.className.get(activity));
                synchronized (activityObjs) {
                    activityObjs.put(componentName, activity);
                }
                synchronized (activityInfos) {
                    // Built with flags 0 and then given the package name as its process when the
                    // fix-up still leaves it empty. The stored info therefore always carries a
                    // non-empty process name.
                    ActivityInfo activityInfo = generateActivityInfo(activity, 0);
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    activityInfos.put(componentName, activityInfo);
                }
                // The parser's filter list must be non-null, because the ArrayList copy would
                // throw on null. The copy keeps later changes to the parser object out of this
                // index.
                List<IntentFilter> intentFilters = PackageParser.Component.intents.get(activity);
                synchronized (activityIntents) {
                    activityIntents.remove(componentName);
                    activityIntents.put(componentName, new ArrayList<>(intentFilters));
                }
            }

            // Receivers follow the same three-map pattern as activities, but their infos come from
            // generateReceiverInfo.
            for (Object receiver : PackageParser.Package.receivers.get(packageObj)) {
                ComponentName componentName = new ComponentName(packageName, PackageParser.Component.className.get(receiver));
                synchronized (receiverObjs) {
                    receiverObjs.put(componentName, receiver);
                }
                synchronized (receiverActivityInfos) {
                    ActivityInfo activityInfo = generateReceiverInfo(receiver, 0);
                    if (TextUtils.isEmpty(activityInfo.processName)) {
                        activityInfo.processName = activityInfo.packageName;
                    }
                    receiverActivityInfos.put(componentName, activityInfo);
                }
                List<IntentFilter> intentFilters = PackageParser.Component.intents.get(receiver);
                synchronized (receiverIntents) {
                    receiverIntents.remove(componentName);
                    receiverIntents.put(componentName, new ArrayList<>(intentFilters));
                }
            }

            // Services are indexed in the same way, with infos from generateServiceInfo.
            for (Object service : PackageParser.Package.services.get(packageObj)) {
                ComponentName componentName = new ComponentName(packageName, PackageParser.Component.className.get(service));
                synchronized (serviceObjs) {
                    serviceObjs.put(componentName, service);
                }
                synchronized (serviceInfos) {
                    ServiceInfo serviceInfo = generateServiceInfo(service, 0);
                    if (TextUtils.isEmpty(serviceInfo.processName)) {
                        serviceInfo.processName = serviceInfo.packageName;
                    }
                    serviceInfos.put(componentName, serviceInfo);
                }
                List<IntentFilter> intentFilters = PackageParser.Component.intents.get(service);
                synchronized (serviceIntents) {
                    serviceIntents.remove(componentName);
                    serviceIntents.put(componentName, new ArrayList<>(intentFilters));
                }
            }

            // Providers are indexed in the same way, with infos from generateProviderInfo.
            for (Object provider : PackageParser.Package.providers.get(packageObj)) {
                ComponentName componentName = new ComponentName(packageName, PackageParser.Component.className.get(provider));
                synchronized (providerObjs) {
                    providerObjs.put(componentName, provider);
                }
                synchronized (providerInfos) {
                    ProviderInfo providerInfo = generateProviderInfo(provider, 0);
                    if (TextUtils.isEmpty(providerInfo.processName)) {
                        providerInfo.processName = providerInfo.packageName;
                    }
                    providerInfos.put(componentName, providerInfo);
                }
                List<IntentFilter> intentFilters = PackageParser.Component.intents.get(provider);
                synchronized (providerIntents) {
                    providerIntents.remove(componentName);
                    providerIntents.put(componentName, new ArrayList<>(intentFilters));
                }
            }

            // Permission and group infos are keyed by name, so a later entry with a duplicate name
            // replaces the earlier one.
            List<Object> permissions = PackageParser.Package.permissions.get(packageObj);
            for (Object permission : permissions) {
                PermissionInfo permissionInfo = PackageParser.Permission.info.get(permission);
                this.permissions.put(permissionInfo.name, permissionInfo);
            }

            List<Object> permissionGroups = PackageParser.Package.permissionGroups.get(packageObj);
            for (Object permissionGroup : permissionGroups) {
                PermissionGroupInfo permissionGroupInfo = PackageParser.PermissionGroup.info.get(permissionGroup);
                this.permissionGroups.put(permissionGroupInfo.name, permissionGroupInfo);
            }
        }
    }

    /**
     * Android 9 and later keep signatures inside the package's SigningDetails object, so the array
     * is written there. Older releases hold it directly in the package's mSignatures field.
     */
    public void setSignatures(Signature[] signatures) {
        if (SdkChecks.isAndroid9OrLater()) {
            Object signingDetails = PackageParserP.Package.mSigningDetails.get(packageObj);
            PackageParserP.SigningDetails.signatures.set(signingDetails, signatures);
        } else {
            PackageParser.Package.mSignatures.set(packageObj, signatures);
        }
    }

    /**
     * Must set packageName and packageObj, since collectComponents and the reflective getters read
     * them right after it returns.
     */
    public abstract void parse(int flags);

    public abstract void prepareCache(int flags);
    
    public abstract ActivityInfo createActivityInfo(Object activity, int flags);

    public abstract ApplicationInfo createApplicationInfo(int flags);

    public abstract PackageInfo createPackageInfo(int flags);

    public abstract ProviderInfo createProviderInfo(Object provider, int flags);

    public abstract ActivityInfo createReceiverInfo(Object receiver, int flags);

    public abstract ServiceInfo createServiceInfo(Object service, int flags);

    /**
     * Each call creates a new info through the subclass and then applies the process-name fix-up.
     * The resolve methods call it with the caller's flags for every hit.
     */
    public final ActivityInfo generateActivityInfo(Object activity, int flags) {
        ActivityInfo activityInfo = createActivityInfo(activity, flags);
        return fixComponentProcessName(activityInfo);
    }

    /**
     * Scans activities in HashMap order and returns on the first filter whose match result is
     * non-negative, because IntentFilter.match signals failure with negative codes. Matching
     * passes an empty resolved type. With MATCH_DEFAULT_ONLY set, a matching filter that lacks
     * CATEGORY_DEFAULT is skipped and the scan continues. For example, a filter declaring only
     * MAIN and LAUNCHER matches a launcher intent without that flag, but is passed over with it.
     * Returns null when nothing qualifies.
     */
    public ResolveInfo resolveActivity(Intent intent, int flags) {
        List<ActivityInfo> list = getActivityInfos();
        if (list == null || list.size() < 0) {
            return null;
        }
        for (ActivityInfo activityInfo : list) {
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            List<IntentFilter> intentInfoList = getActivityIntents(componentName);
            if (intentInfoList != null && intentInfoList.size() > 0) {
                for (IntentFilter filter : intentInfoList) {
                    String resolvedType = "";
                    // Uses the host context's ContentResolver, which must already be available
                    // through CRuntime when this runs.
                    int match = filter.match(CRuntime.hostContext.getContentResolver(), intent, true, resolvedType);
                    if (match >= 0) {
                        // The result is built from the raw parser object, not from the cached
                        // activityInfos entry, so the caller's flags shape the returned info.
                        ActivityInfo ai = generateActivityInfo(getActivityObject(componentName), flags);
                        if ((PackageManager.MATCH_DEFAULT_ONLY & flags) == 0) {
                            ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                            resolveInfo.match = match;
                            resolveInfo.isDefault = false;
                            return resolveInfo;
                        } else {
                            if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                                resolveInfo.match = match;
                                resolveInfo.isDefault = true;
                                return resolveInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Process names are fixed on the subclass's result, which must be non-null.
     */
    public final ApplicationInfo getApplicationInfo(int flags) {
        ApplicationInfo applicationInfo = createApplicationInfo(flags);
        fixApplicationProcessName(applicationInfo);
        return applicationInfo;
    }

    /**
     * Unlike getApplicationInfo, a null PackageInfo or a null applicationInfo is passed through
     * untouched.
     */
    public final PackageInfo getPackageInfo(int flags) {
        PackageInfo packageInfo = createPackageInfo(flags);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            fixApplicationProcessName(packageInfo.applicationInfo);
        }
        return packageInfo;
    }

    public final ProviderInfo generateProviderInfo(Object provider, int flags) {
        ProviderInfo providerInfo = createProviderInfo(provider, flags);
        return fixComponentProcessName(providerInfo);
    }

    /**
     * Same first-match scan as resolveActivity, applied to provider filters and regenerated
     * through generateProviderInfo.
     */
    public ResolveInfo resolveProvider(Intent intent, int flags) {
        List<ProviderInfo> list = getProviderInfos();
        if (list == null || list.size() < 0) {
            return null;
        }
        for (ProviderInfo providerInfo : list) {
            ComponentName componentName = new ComponentName(providerInfo.packageName, providerInfo.name);
            List<IntentFilter> intentInfoList = getProviderIntents(componentName);
            if (intentInfoList != null && intentInfoList.size() > 0) {
                for (IntentFilter filter : intentInfoList) {
                    String resolvedType = "";
                    int match = filter.match(CRuntime.hostContext.getContentResolver(), intent, true, resolvedType);
                    if (match >= 0) {
                        ProviderInfo ai = generateProviderInfo(getProviderObject(componentName), flags);
                        if ((PackageManager.MATCH_DEFAULT_ONLY & flags) == 0) {
                            ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                            resolveInfo.match = match;
                            resolveInfo.isDefault = false;
                            return resolveInfo;
                        } else {
                            if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                                resolveInfo.match = match;
                                resolveInfo.isDefault = true;
                                return resolveInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Receiver infos are ActivityInfo objects and get the same process-name fix-up as any other
     * component.
     */
    public final ActivityInfo generateReceiverInfo(Object receiver, int flags) {
        ActivityInfo activityInfo = createReceiverInfo(receiver, flags);
        return fixComponentProcessName(activityInfo);
    }

    /**
     * Same first-match scan as resolveActivity over the receiver index. The hit is regenerated
     * with the caller's flags and ends up in ResolveInfo.activityInfo.
     */
    public ResolveInfo resolveReceiver(Intent intent, int flags) {
        List<ActivityInfo> list = getReceiverActivityInfos();
        if (list == null || list.size() < 0) {
            return null;
        }
        for (ActivityInfo activityInfo : list) {
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            List<IntentFilter> intentInfoList = getReceiverIntents(componentName);
            if (intentInfoList != null && intentInfoList.size() > 0) {
                for (IntentFilter filter : intentInfoList) {
                    String resolvedType = "";
                    int match = filter.match(CRuntime.hostContext.getContentResolver(), intent, true, resolvedType);
                    if (match >= 0) {
                        ActivityInfo ai = generateReceiverInfo(getReceiverObject(componentName), flags);
                        if ((PackageManager.MATCH_DEFAULT_ONLY & flags) == 0) {
                            ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                            resolveInfo.match = match;
                            resolveInfo.isDefault = false;
                            return resolveInfo;
                        } else {
                            if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                                resolveInfo.match = match;
                                resolveInfo.isDefault = true;
                                return resolveInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates a new ServiceInfo through the subclass on every call, then fixes its process names.
     */
    public final ServiceInfo generateServiceInfo(Object service, int flags) {
        ServiceInfo serviceInfo = createServiceInfo(service, flags);
        return fixComponentProcessName(serviceInfo);
    }

    /**
     * Same first-match scan as resolveActivity over the service index, regenerated through
     * generateServiceInfo.
     */
    public ResolveInfo resolveService(Intent intent, int flags) {
        List<ServiceInfo> list = getServiceInfos();
        if (list == null || list.size() < 0) {
            return null;
        }
        for (ServiceInfo serviceInfo : list) {
            ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            List<IntentFilter> intentInfoList = getServiceIntents(componentName);
            if (intentInfoList != null && intentInfoList.size() > 0) {
                for (IntentFilter filter : intentInfoList) {
                    String resolvedType = "";
                    int match = filter.match(CRuntime.hostContext.getContentResolver(), intent, true, resolvedType);
                    if (match >= 0) {
                        ServiceInfo ai = generateServiceInfo(getServiceObject(componentName), flags);
                        if ((PackageManager.MATCH_DEFAULT_ONLY & flags) == 0) {
                            ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                            resolveInfo.match = match;
                            resolveInfo.isDefault = false;
                            return resolveInfo;
                        } else {
                            if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                ResolveInfo resolveInfo = buildResolveInfo(ai, filter);
                                resolveInfo.match = match;
                                resolveInfo.isDefault = true;
                                return resolveInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Dumps every index, so the output grows with the number of components.
     */
    @Override
    public String toString() {
        return "CPackageParser{" +
                "\npackageName=" + packageName +
                ", \napkFile=" + apkFile +
                ", \nparserObj=" + parserObj +
                ", \npackageObj=" + packageObj +
                ", \nstatus=" + status +
                ", \nactivityObjs=" + activityObjs +
                ", \nproviderObjs=" + providerObjs +
                ", \nserviceObjs=" + serviceObjs +
                ", \nreceiverObjs=" + receiverObjs +
                ", \nactivityIntents=" + activityIntents +
                ", \nserviceIntents=" + serviceIntents +
                ", \nproviderIntents=" + providerIntents +
                ", \nreceiverIntents=" + receiverIntents +
                ", \nactivityInfos=" + activityInfos +
                ", \nserviceInfos=" + serviceInfos +
                ", \nproviderInfos=" + providerInfos +
                ", \nreceiverActivityInfos=" + receiverActivityInfos +
                ", \npermissions=" + permissions +
                ", \npermissionGroups=" + permissionGroups +
                "\n}";
    }

    public List<ActivityInfo> getActivityInfos() {
        return new ArrayList<>(activityInfos.values());
    }

    /**
     * Returns the stored list itself, not a copy, or null when the component was not collected.
     */
    public List<IntentFilter> getActivityIntents(ComponentName componentName) {
        synchronized (activityIntents) {
            return activityIntents.get(componentName);
        }
    }

    public Object getActivityObject(ComponentName componentName) {
        synchronized (activityObjs) {
            return activityObjs.get(componentName);
        }
    }

    /**
     * Built from the raw receiver objects, so the infos here are the parser's own ones and do not
     * pass through the process-name fix-up. Receivers whose info is disabled are left out, while a
     * null info is kept. Each receiver's filter list must be non-null for the array conversion.
     */
    public List<CReceiverInfo> getReceivers() {
        List<CReceiverInfo> receivers = new ArrayList<>();
        if (receiverObjs == null) return receivers;
        Collection<Object> collection = receiverObjs.values();
        for (Object receiver : collection) {
            ActivityInfo mActivityInfo = PackageParser.Activity.info.get(receiver);
            if (mActivityInfo != null && !mActivityInfo.enabled) continue;
            List<IntentFilter> intentFilters = PackageParser.Component.intents.get(receiver);
            receivers.add(new CReceiverInfo(mActivityInfo, intentFilters.toArray(new IntentFilter[0])));
        }
        return receivers;
    }
}
