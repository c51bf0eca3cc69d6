/*
 * Intercepts calls that an app makes to the system package service and rewrites them, so that
 * plugin packages look installed and blocked packages look absent. install wraps the real binder
 * in the proxy from the ServiceProxyHandler base, and installHooks maps binder method names to
 * MethodHook objects. Each hook either answers in beforeInvoke by calling setResult and returning
 * true, or edits the argument array and lets the real call run, then reshapes the reply in
 * afterInvoke. Most hooks ask PluginPackageManager for plugin data and ActionFilter for blocked
 * packages and authorities. Several hooks keep a field that beforeInvoke sets and afterInvoke
 * reads, which links the two halves of one call.
 */
package com.py.chaos.plug.packagemanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.IInterface;
import android.text.TextUtils;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.ParceledListUtil;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.filter.ActionFilter;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ref.android.app.ActivityThread;
import ref.android.app.ApplicationPackageManager;
import ref.android.content.pm.IPackageDataObserver;
import ref.android.content.pm.IPackageInstaller;
import ref.android.content.pm.ParceledListSliceJBMR2;

/**
 * ServiceProxyHandler bound to the "package" service. The copy created by install is kept in the
 * static field.
 */
public class PackageManagerHook extends ServiceProxyHandler {
    /**
     * Set by install only when the package service binder was found, and left null otherwise.
     */
    static PackageManagerHook instance;

    protected PackageManagerHook(Context context, IInterface service) {
        super(context, service, "package");
    }

    /**
     * Reads the real IPackageManager out of the context's ApplicationPackageManager through
     * reflection and wraps it. The proxy is then written back in two places: into that
     * PackageManager object, and into ActivityThread's static sPackageManager, so that code
     * fetching the service through ActivityThread later also gets the proxy. If the field holds
     * null, nothing is installed and calls keep going straight to the system.
     */
    public static void install(Context context) {
        PackageManager packageManager = context.getPackageManager();
        IInterface service = ApplicationPackageManager.mPM.get(packageManager);
        if (service != null) {
            instance = new PackageManagerHook(context, service);
            ApplicationPackageManager.mPM.set(packageManager, instance.getServiceProxy());
            ActivityThread.sPackageManager.set(instance.getServiceProxy());
        }
    }

    @Override
    public String getServiceName() {
        return "package";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Keys are binder method names. A name with no entry passes through the proxy unchanged. The
     * getPackageUid/Etc, getPackageGids/Etc, getActivity/Receiver/Service/ProviderInfo and
     * queryContentProviders/querySliceContentProviders families each share one handling class,
     * with a fresh instance per name.
     */
    @Override
    public void installHooks() {
        hooks.put("notifyDexLoad", new FirstArgPkgHook());
        hooks.put("getPackageInfo", new PackageInfoHook());
        hooks.put("getPackageUid", new PackageUidHook());
        hooks.put("getPackageUidEtc", new PackageUidHook());
        hooks.put("isPackageFrozen", new PackageFrozenHook());
        hooks.put("isPackageAvailable", new PackageAvailableHook());
        hooks.put("getPackageGids", new PackageGidsHook());
        hooks.put("getPackageGidsEtc", new PackageGidsHook());
        hooks.put("getPermissionInfo", new PermissionInfoHook());
        hooks.put("getPermissionGroupInfo", new PermissionGroupInfoHook());
        hooks.put("queryPermissionsByGroup", new PermissionsByGroupHook());
        hooks.put("getAllPermissionGroups", new AllPermissionGroupsHook());
        hooks.put("getPackagesHoldingPermissions", new PackagesHoldingPermissionHook());
        hooks.put("getApplicationInfo", new ApplicationInfoHook());
        hooks.put("getActivityInfo", new ComponentInfoHook());
        hooks.put("getReceiverInfo", new ReceiverInfoHook());
        hooks.put("getServiceInfo", new ServiceInfoHook());
        hooks.put("getProviderInfo", new ProviderInfoHook());
        hooks.put("checkPermission", new CheckPermissionHook());
        // ConstantHook is built with the value to report: false for adding or removing a
        // permission, null for the void grant, revoke and flag-update calls, and 0 for
        // getPermissionFlags.
        hooks.put("addPermission", new ConstantHook(false));
        hooks.put("removePermission", new ConstantHook(false));
        hooks.put("grantPermission", new ConstantHook(null));
        hooks.put("revokePermission", new ConstantHook(null));
        hooks.put("grantRuntimePermission", new ConstantHook(null));
        hooks.put("revokeRuntimePermission", new ConstantHook(null));
        hooks.put("resetRuntimePermissions", new ConstantHook(null));
        hooks.put("getPermissionFlags", new ConstantHook(0));
        hooks.put("updatePermissionFlags", new ConstantHook(null));
        hooks.put("updatePermissionFlagsForAllApps", new ConstantHook(null));
        hooks.put("shouldShowRequestPermissionRationale", new ArgPkgHook(1));
        hooks.put("checkSignatures", new SignaturesHook());
        hooks.put("getNameForUid", new NameForUidHook());
        hooks.put("getUidForSharedUser", new SharedUidHook());
        hooks.put("resolveIntent", new ResolveIntentHook());
        hooks.put("canForwardTo", new CanForwardHook());
        hooks.put("queryIntentActivities", new IntentActivitiesHook());
        hooks.put("queryIntentActivityOptions", new ActivityOptionsHook());
        hooks.put("queryIntentReceivers", new IntentReceiversHook());
        hooks.put("resolveService", new ResolveServiceHook());
        hooks.put("queryIntentServices", new IntentServicesHook());
        hooks.put("queryIntentContentProviders", new IntentProvidersHook());
        hooks.put("getInstalledApplications", new InstalledAppsHook());
        hooks.put("getPersistentApplications", new PersistentAppsHook());
        hooks.put("resolveContentProvider", new ResolveProviderHook());
        hooks.put("queryContentProviders", new ProvidersQueryHook());
        hooks.put("querySliceContentProviders", new ProvidersQueryHook());
        hooks.put("getInstrumentationInfo", new InstrumentationInfoHook());
        hooks.put("queryInstrumentation", new InstrumentationQueryHook());
        hooks.put("getInstallerPackageName", new InstallerPackageHook());
        // Preferred-activity and preferred-package edits are all answered with null.
        hooks.put("addPackageToPreferred", new ConstantHook(null));
        hooks.put("removePackageFromPreferred", new ConstantHook(null));
        hooks.put("addPreferredActivity", new ConstantHook(null));
        hooks.put("replacePreferredActivity", new ConstantHook(null));
        hooks.put("clearPackagePreferredActivities", new ConstantHook(null));
        hooks.put("setComponentEnabledSetting", new ComponentEnabledSetHook());
        hooks.put("getComponentEnabledSetting", new ComponentEnabledGetHook());
        // The fixed 0 here equals PackageManager.SIGNATURE_MATCH, so any two uids are reported as
        // matching.
        hooks.put("checkUidSignatures", new ConstantHook(0));
        hooks.put("setApplicationEnabledSetting", new ConstantHook(null));
        hooks.put("getApplicationEnabledSetting", new AppEnabledSettingHook());
        hooks.put("setPackageStoppedState", new ConstantHook(null));

        // The cache, user-data, size and package-list hooks below are the ones that work on plugin
        // storage or on the visible package set.
        hooks.put("deleteApplicationCacheFiles", new DeleteCacheHook());
        hooks.put("clearApplicationUserData", new ClearUserDataHook());
        hooks.put("getPackageSizeInfo", new PackageSizeHook());
        hooks.put("getPackagesForUid", new PackagesForUidHook());
        hooks.put("getInstalledPackages", new InstalledPackagesHook());
        hooks.put("getPackageInstaller", new GetPackageInstallerHook());
        hooks.put("notifyDexLoadWithStatus", new FirstArgPkgHook());
        hooks.put("canRequestPackageInstalls", new FirstArgPkgHook());
        hooks.put("getSharedLibraries", new SharedLibrariesHook());
        hooks.put("addOnPermissionsChangeListener", new ConstantHook(null));
        // These five entries are added only when SdkChecks reports Android 13 or later, and they
        // go through putHook rather than writing to hooks directly.
        if (SdkChecks.isAndroid13OrLater()) {
            putHook("setMimeGroup", new FirstArgPkgHook());
            putHook("getSplashScreenTheme", new FirstArgPkgHook());
            putHook("setSplashScreenTheme",new FirstArgPkgHook());
            putHook("getMimeGroup", new FirstArgPkgHook());
            putHook("getLaunchIntentSenderForPackage", new ArgPkgHook(1));
        }
    }

    /** flags written back as the type they came in: an int, or a long from Android 13 */
    private static Object flagsOfType(Object original, long flags) {
        // Example: an Integer original with flags 0x205 gives back Integer 0x205, while a Long
        // original gives back the long as is. The int cast drops any bits above 31, which is
        // harmless for flag values that fit in an int.
        return original instanceof Long ? (Object) flags : (Object) (int) flags;
    }

    /**
     * Clears bit 0x400000 from the flags in args[1] before the real getSharedLibraries call and
     * keeps the argument's boxed type. Example: Integer 0x400401 is forwarded as Integer 0x401.
     * Flags without the bit are left untouched, and args[1] is read as a Number without a type
     * check.
     */
    private class SharedLibrariesHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            long flag = ((Number) args[1]).longValue();
            if ((flag & 0x400000) != 0) {
                flag &= ~0x400000;
                args[1] = flagsOfType(args[1], flag);
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * Wraps the installer binder from getPackageInstaller in a dynamic proxy of
     * IPackageInstaller.TYPE, with a PackageInstallerHook as its handler, so calls to the
     * installer pass through this framework as well. The proxy uses the class loader of the
     * returned binder object.
     */
    private static class GetPackageInstallerHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            // A reply that is not an IInterface, null included, is handed to the base afterInvoke
            // and then returned unchanged.
            if (!(result instanceof IInterface)) {
                super.afterInvoke(receiver, method, args, result, host);
                return result;
            }
            PackageInstallerHook hooker = new PackageInstallerHook(host, (IInterface) result);
            return Proxy.newProxyInstance(result.getClass().getClassLoader(), new Class[]{IPackageInstaller.TYPE}, hooker);
        }
    }

    /**
     * Handles both return shapes of getInstalledPackages: a ParceledListSlice, detected from the
     * method's return type by isParceledListReturn, or a plain List. The list is taken out, hidden
     * packages are removed, plugin data is filled in, and the list is packed back in the same
     * shape. A null reply becomes an empty list, which is wrapped the same way.
     */
    private static class InstalledPackagesHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            boolean isList = ParceledListUtil.isParceledListReturn(method);

            List<PackageInfo> list = new ArrayList<>();
            if (result != null) {
                if (isList)
                    list = ParceledListSliceJBMR2.getList.invoke(result);
                else
                    list = (List<PackageInfo>) result;
                // Both calls work on list itself, since neither return value is used. Removing
                // hidden entries first means the fill only sees what the caller will get.
                PluginPackageManager.filterHiddenPackages(list);
                PluginPackageManager.getInstance().fillPackageInfoCollection(list);
            }
            if (isList)
                return ParceledListUtil.toParceledList(list);
            else
                return list;
        }
    }

    /**
     * Narrows getPackagesForUid. The uid of this process, and 90000, are answered locally from
     * plugin data; any other uid is asked of the system, and its reply is then narrowed.
     */
    private static class PackagesForUidHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            // A non-array reply, null included, is returned unchanged. A String array is narrowed
            // by getVisiblePackages.
            if (!(result instanceof String[])) {
                return result;
            }
            return PluginPackageManager.getInstance().getVisiblePackages((String[]) result);
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            // Only an Integer uid in args[0] is handled here; any other argument shape goes to the
            // system.
            if(args == null || args.length <= 0 || !(args[0] instanceof Integer)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            int uid = (int) args[0];
            // The answer is built without calling the system. First comes every installed plugin
            // name. Then each package of the calling pid is moved to index 0 in turn, so calling
            // packages [x, y] end up as y, x at the front. Blocked names are dropped, and last the
            // getMyPkg name is moved to index 0. Example: installed [a, b, c], calling pid owns
            // [c], getMyPkg is b. The list becomes [c, a, b] and then [b, c, a].
            if (uid == android.os.Process.myUid() || uid == 90000) {
                ArrayList<String> pkgs = new ArrayList<>();
                String[] installedPkg = PluginPackageManager.getInstance().getInstalledPackageNames();
                for (String pkg : installedPkg) {
                    pkgs.add(pkg);
                }
                // A pid of 0 skips the reordering by calling process.
                int pid = Binder.getCallingPid();
                if (pid != 0) {
                    String[] callingPkgs = PlugManager.getInstance().getPackagesForPid(pid);
                    if (callingPkgs != null) {
                        for (String pkg : callingPkgs) {
                            // Removing each calling name before inserting it keeps it from
                            // appearing twice. A calling package that is not installed as a plugin
                            // is still inserted.
                            pkgs.remove(pkg);
                        }
                        for (String pkg : callingPkgs) {
                            pkgs.add(0, pkg);
                        }
                    }
                }
                // 去掉脏应用
                removeBlockedPackages(pkgs);
                // 保证主包 在前面
                String myPkg = getMyPkg();
                // The move happens only if the name survived the blocked-package filter; otherwise
                // the list keeps its order without it.
                if (pkgs.contains(myPkg)) {
                    pkgs.remove(myPkg);
                    pkgs.add(0, myPkg);
                }
                // setResult plus returning true makes the proxy return this array without calling
                // the system.
                setResult(pkgs.toArray(new String[pkgs.size()]));
                return true;
            }
            if (uid == 90000) {

                ArrayList<String> pkgs = new ArrayList<>();
                String[] installedPkg = PluginPackageManager.getInstance().getInstalledPackageNames();
                for (String pkg : installedPkg) {
                    pkgs.add(pkg);
                }
                int pid = Binder.getCallingPid();
                if (pid != 0) {
                    String[] callingPkgs = PlugManager.getInstance().getPackagesForPid(pid);
                    if (callingPkgs != null) {
                        for (String pkg : callingPkgs) {
                            pkgs.remove(pkg);
                        }
                        for (String pkg : callingPkgs) {
                            pkgs.add(0, pkg);
                        }
                    }
                }
                // 去掉脏应用
                removeBlockedPackages(pkgs);
                // 保证主包 在前面
                String myPkg = getMyPkg();
                if (pkgs.contains(myPkg)) {
                    pkgs.remove(myPkg);
                    pkgs.add(0, myPkg);
                }
                setResult(pkgs.toArray(new String[pkgs.size()]));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * Removes in place every name that ActionFilter.isBlockedPackage reports. It walks with the
     * iterator, so removing during the walk does not throw. Duplicate names are each checked and
     * each removed. A null list is ignored, and the list passed in must support removal.
     */
    public static void removeBlockedPackages(List<String> packageList) {

        if (packageList != null) {
            Iterator<String> iterator = packageList.iterator();
            while (iterator.hasNext()) {
                String pkg = iterator.next();
                if (ActionFilter.isBlockedPackage(pkg)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * For a plugin package, getPackageSizeInfo asks PluginPackageManager.getPackageSizeInfo2 for
     * the sizes and hands it the IPackageStatsObserver found among the arguments. The system is
     * skipped and the call returns null.
     */
    private static class PackageSizeHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String pkg = (String) args[0];
            // The search starts at index 0, but args[0] holds the package name, so a usable
            // observer sits at index 1 or later. A value that is not above 0 leaves the call to
            // the system.
            int idx = ServiceProxyHandler.indexOfInstanceFrom(args, IPackageStatsObserver.class, 0);
            if(idx > 0 && PluginPackageManager.getInstance().hasPackage(pkg)) {
                PluginPackageManager.getInstance().getPackageSizeInfo2(pkg, (IPackageStatsObserver) args[idx]);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * clearApplicationUserData never reaches the system: every call returns null. When args[0] is
     * a package name and args[1] is non-null, onRemoveCompleted(pkg, true) is invoked on that
     * observer through reflection, so the caller is told the clear succeeded. No plugin data is
     * touched here.
     */
    private static class ClearUserDataHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args != null && args.length > 1 && args[0] instanceof String) {
                String pkg = (String) args[0];
                if(args[1] != null) {
                    IPackageDataObserver.onRemoveCompleted.invoke(args[1], pkg, true);
                }
            }
            setResult(null);
            return true;
        }
    }

    /**
     * deleteApplicationCacheFiles is always swallowed with a null result. For plugin packages it
     * deletes the cache through PluginPackageManager.deleteAppCache. Any package name with a
     * non-null observer in args[1] then gets onRemoveCompleted(pkg, true), whether or not
     * something was deleted.
     */
    private static class DeleteCacheHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args != null && args.length > 1 && args[0] instanceof String) {
                String pkg = (String) args[0];
                if(PluginPackageManager.getInstance().hasPackage(pkg)) {
                    PluginPackageManager.getInstance().deleteAppCache(pkg);
                }
                if(args[1] != null) {
                    IPackageDataObserver.onRemoveCompleted.invoke(args[1], pkg, true);
                }
            }
            setResult(null);
            return true;
        }
    }

    /**
     * Plugin packages are always reported as COMPONENT_ENABLED_STATE_ENABLED; other packages go to
     * the system. args must be non-empty and args[0] a String or null, since it is cast without a
     * check.
     */
    private static class AppEnabledSettingHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            String pkg = (String) args[0];
            if(PluginPackageManager.getInstance().hasPackage(pkg)) {
                setResult(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * Plugin components get the state that PluginPackageManager stored for them, and components of
     * blocked packages read as COMPONENT_ENABLED_STATE_DISABLED. The plugin check runs first, so a
     * package that is both a plugin and blocked gets its stored state.
     */
    private static class ComponentEnabledGetHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 0 || !(args[0] instanceof ComponentName)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            ComponentName cn = (ComponentName) args[0];
            if(PluginPackageManager.getInstance().hasPackage(cn.getPackageName())) {
                setResult(PluginPackageManager.getInstance().getComponentEnabledState(cn));
                return true;
            } else if (ActionFilter.isBlockedPackage(cn.getPackageName())) {
                setResult(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * setComponentEnabledSetting always returns null without calling the system. The state and
     * flags are stored in PluginPackageManager only for a plugin component whose arguments are
     * ComponentName, Integer, Integer. For any other component the request is dropped, so the
     * system's setting is never changed through this path.
     */
    private static class ComponentEnabledSetHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args != null && args.length > 2 && args[0] instanceof ComponentName
                    && args[1] instanceof Integer && args[2] instanceof Integer) {
                ComponentName cn = (ComponentName) args[0];
                int state = (int) args[1];
                int flags = (int) args[2];
                if(PluginPackageManager.getInstance().hasPackage(cn.getPackageName())) {
                    PluginPackageManager.getInstance().setComponentEnabled(cn, state, flags);
                }
            }
            setResult(null);
            return true;
        }
    }

    /**
     * Answers getInstallerPackageName for non-empty plugin package names from
     * PluginPackageManager. Empty, non-String or unknown names go to the system. The isEmpty test
     * runs before hasPackage, so hasPackage never receives an empty name.
     */
    private static class InstallerPackageHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 0
                    || !(args[0] instanceof String) || ((String)args[0]).isEmpty()
                    || !PluginPackageManager.getInstance().hasPackage((String) args[0])) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            setResult(PluginPackageManager.getInstance().getInstallerPackageName((String) args[0]));
            return true;
        }
    }

    /**
     * queryInstrumentation for a plugin package returns an empty ParceledListSlice, so no
     * instrumentation is ever listed for plugins. At least two arguments are required, although
     * only args[0] is read.
     */
    private static class InstrumentationQueryHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 1
                    || !(args[0] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String pkg = (String) args[0];
            if(PluginPackageManager.getInstance().hasPackage(pkg)) {
                ArrayList<InstrumentationInfo> list = new ArrayList<>();
                setResult(ParceledListSliceJBMR2.ctor.newInstance(list));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * An InstrumentationInfo from the system that names a plugin package is replaced by null
     * before the base afterInvoke sees it. Any other reply passes through.
     */
    private static class InstrumentationInfoHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(result instanceof InstrumentationInfo && PluginPackageManager.getInstance()
                    .hasPackage(((InstrumentationInfo)result).packageName)){
                result = null;
            }
            super.afterInvoke(receiver, method, args, result, host);
            return result;
        }
    }

    /**
     * Replaces the caller's process filter with its own. beforeInvoke saves args[0] as processName
     * and sends null and uid 0, so the system query is not narrowed by process or uid. afterInvoke
     * fills the providers with plugin data and then keeps only those whose processName equals the
     * saved one and whose package is not blocked.
     */
    private static class ProvidersQueryHook extends MethodHook {
        /**
         * Process name captured by the latest beforeInvoke. It is reset to null at the start of
         * each call, so a call without a String first argument leaves the list unfiltered.
         */
        private String processName;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            // The same shape handling as InstalledPackagesHook: unwrap a slice or use the List
            // directly, then wrap it back the same way at the end.
            boolean isList = ParceledListUtil.isParceledListReturn(method);

            List<ProviderInfo> list = null;
            if(result != null) {
                if (isList)
                    list = ParceledListSliceJBMR2.getList.invoke(result);
                else
                    list = (List<ProviderInfo>) result;
                PluginPackageManager.getInstance().fillProviderInfos(list);
                // The removal pass runs only when a process name was captured.
                if(processName != null) {
                    Iterator<ProviderInfo> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ProviderInfo pi = iterator.next();
                        // 进程名不一致或应用被屏蔽时移除
                        if(!processName.equals(pi.processName) || ActionFilter.isBlockedPackage(pi.packageName)) {
                            iterator.remove();
                        }
                    }
                }
            }
            if (isList)
                return ParceledListUtil.toParceledList(list);
            else
                return list;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            processName = null;
            if (args != null && args.length > 2
                    && (args[0] instanceof String) && (args[1] instanceof Integer)) {
                processName = (String)args[0];
                // Example: (proc, 10123, flags) is forwarded as (null, 0, flags), and the reply is
                // then cut down to providers whose processName is proc. This needs at least three
                // arguments, with a String and an Integer in front.
                args[0] = null;
                args[1] = 0;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * resolveContentProvider asks the system with GET_DISABLED_COMPONENTS forced on, fills the
     * returned ProviderInfo from plugin data, and returns null if the provider is then disabled
     * and the caller did not ask for disabled components. Forcing the flag lets the fill run on
     * providers that the system itself marks disabled.
     */
    private static class ResolveProviderHook extends MethodHook {
        /**
         * Whether the caller's own flags carried GET_DISABLED_COMPONENTS. beforeInvoke sets it
         * before the real call, and afterInvoke reads it.
         */
        private boolean includeDisabled = false;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if (result instanceof ProviderInfo) {
                PluginPackageManager.getInstance().fillComponentInfos(((ProviderInfo) result));
                // Only the provider's own enabled field is checked here, not its application's,
                // unlike the component and intent hooks.
                if (!includeDisabled && (!((ProviderInfo)result).enabled)) {
                    return null;
                }
            }
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length < 2
                    || !(args[0] instanceof String) || !(args[1] instanceof Integer || args[1] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String authority = (String) args[0];
            // One fixed authority is always answered with null, and the system is not asked.
            if (TextUtils.equals("com.facebook.katana.provider.AttributionIdProvider", authority)) {
                setResult(null);
                return true;
            }
            Object flags = args[1];
            includeDisabled = false;
            // From Android 13 the flags arrive as long, and before that as int, so the cast and
            // the value written back match that width. Example: flags 0x80 are sent as 0x280,
            // since GET_DISABLED_COMPONENTS is 0x200. When the bit was already set, the flags are
            // sent unchanged and includeDisabled becomes true.
            if (SdkChecks.isAndroid13OrLater()) {
                if (((long) flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                } else {
                    args[1] = (long) flags | PackageManager.GET_DISABLED_COMPONENTS;
                }
            } else if (((int) flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                includeDisabled = true;
            } else {
                args[1] = (int) flags | PackageManager.GET_DISABLED_COMPONENTS;
            }
            // The blocked-authority check comes after the flag rewrite, so a blocked authority is
            // answered null even though args were already edited.
            if (ActionFilter.isBlockedAuthority(authority)) {
                setResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * getPersistentApplications: unwraps the list, lets PluginPackageManager fill each
     * ApplicationInfo, and repacks it with the slice constructor, or returns the List when the
     * method returns one.
     */
    private static class PersistentAppsHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            boolean isList = ParceledListUtil.isParceledListReturn(method);
            List<ApplicationInfo> list = null;
            if (isList)
                list =  ParceledListSliceJBMR2.getList.invoke(result);
            else
                list =  (List<ApplicationInfo>) result;
            PluginPackageManager.getInstance().fillApplicationInfos(list);
            if (isList)
                return ParceledListSliceJBMR2.ctor.newInstance(list);
            else
                return list;
        }
    }

    /**
     * getInstalledApplications in three steps. Blocked packages are dropped from the system reply,
     * the rest are filled with plugin data, and then every entry whose package name also appears
     * in PluginPackageManager.getInstalledApplications(flags) is removed and the plugin list is
     * appended. Example: system [a, b, x] with x blocked, plugin list [b2] where b2 names b, gives
     * [a, b2].
     */
    private static class InstalledAppsHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            boolean isList = ParceledListUtil.isParceledListReturn(method);
            List<ApplicationInfo> list = null;
            if (isList)
                list =  ParceledListSliceJBMR2.getList.invoke(result);
            else
                list =  (List<ApplicationInfo>) result;
            // A null system list becomes an empty list, so the plugin entries are still returned.
            if (list == null) {
                list = new ArrayList<>();
            }
            // 去掉脏应用
            Iterator<ApplicationInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                ApplicationInfo pkg = iterator.next();
                if (ActionFilter.isBlockedPackage(pkg.packageName)) {
                    iterator.remove();
                }
            }
            PluginPackageManager.getInstance().fillApplicationInfos(list);
            // args[0] holds the caller's flags. They are read as an int even when boxed as Long,
            // so only the low 32 bits reach the plugin query.
            int flags = ((Number) args[0]).intValue();
            // 处理多开插件
            List<ApplicationInfo> installedList = PluginPackageManager.getInstance().getInstalledApplications(flags);
            if(installedList != null && installedList.size() > 0) {
                Set<String> pkgNameSet = new HashSet<>();
                for(ApplicationInfo appInfo : installedList) {
                    pkgNameSet.add(appInfo.packageName);
                }
                // 防止重复
                Iterator<ApplicationInfo> iterator1 = list.iterator();
                while (iterator1.hasNext()) {
                    ApplicationInfo applicationInfo = iterator1.next();
                    if (pkgNameSet.contains(applicationInfo.packageName)) {
                        iterator1.remove();
                    }
                }
                list.addAll(installedList);
            }
            if (isList) {
                return ParceledListUtil.toParceledList(list);
            } else {
                return list;
            }
        }
    }

    /**
     * queryIntentContentProviders. beforeInvoke records whether the caller asked for disabled
     * components and forces GET_DISABLED_COMPONENTS on for the system call. afterInvoke drops
     * blocked packages, fills with plugin data, and removes disabled entries unless they were
     * asked for, as well as entries whose authority is blocked. It then merges in the plugin
     * providers and repacks the list into a new slice.
     */
    private static class IntentProvidersHook extends MethodHook {
        private boolean includeDisabled = false;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            // getList is applied to whatever the system returned, and the repack at the end uses
            // this same filtered list.
            List<ResolveInfo> resolves = ParceledListSliceJBMR2.getList.invoke(result);
            // 去掉脏应用
            if(resolves != null && resolves.size() > 0) {
                Iterator<ResolveInfo> iterator = resolves.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    ProviderInfo info = resolveInfo.providerInfo;
                    if(info != null && ActionFilter.isBlockedPackage(info.packageName)) {
                        iterator.remove();
                    }
                }
                PluginPackageManager.getInstance().fillResolveInfos(resolves);
                Iterator<ResolveInfo> iterator1 = resolves.iterator();
                while (iterator1.hasNext()) {
                    ResolveInfo resolveInfo = iterator1.next();
                    ProviderInfo info = resolveInfo.providerInfo;
                    // After the fill, a provider counts as enabled only if both it and its
                    // application are enabled.
                    boolean enabled = info.enabled && info.applicationInfo.enabled;
                    if(!includeDisabled && !enabled) {
                        iterator1.remove();
                    } else if (ActionFilter.isBlockedAuthority(info.authority)) {
                        iterator1.remove();
                    }
                }
            }
            // With an unexpected argument shape, the original result object is returned and no
            // plugin merge takes place.
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return result;
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer || args[2] instanceof Long)) {
                return result;
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            int flags = ((Number) args[2]).intValue();
            // By now args[2] carries the bit that beforeInvoke forced on, so the flags for the
            // plugin query are rebuilt from includeDisabled. The plugin side then follows the
            // caller's own choice. Example: caller flags 0 became 0x200 for the system, and are
            // turned back to 0 here.
            if(includeDisabled) {
                flags |= PackageManager.GET_DISABLED_COMPONENTS;
            } else {
                flags &= ~PackageManager.GET_DISABLED_COMPONENTS;
            }
            mergeProviderResults(resolves, intent, resolvedType, flags);
            result = ParceledListSliceJBMR2.ctor.newInstance(resolves);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            includeDisabled = false;
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer || args[2] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            Object flags = args[2];
            // A separate resolvedType is folded into the intent while keeping its data URI. This
            // changes the caller's Intent object, and the later plugin query reads the type from
            // it.
            if(resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            // Android 13 and later pass the flags as long, and earlier versions as int. The bit is
            // always forced on for the system call, whatever the caller asked.
            if(SdkChecks.isAndroid13OrLater()) {
                if (((long)flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
                args[2] = (long)flags | PackageManager.GET_DISABLED_COMPONENTS;
            } else {
                if(((int) flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
                args[2] = (int) flags | PackageManager.GET_DISABLED_COMPONENTS;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }

        /**
         * Plugin matches from PluginPackageManager.queryIntentProviders take precedence over
         * system entries from the same package. Every system entry whose provider package appears
         * among the plugin items is removed, and then all plugin items are appended. Example:
         * system [p1 of A, p2 of B] with plugin [p3 of B] gives [p1, p3]. result must be a mutable
         * list whenever plugin items exist.
         */
        public void mergeProviderResults(List<ResolveInfo> result, Intent intent, String resolvedType, int flags) {
            List<ResolveInfo> items = PluginPackageManager.getInstance().queryIntentProviders(
                    intent, resolvedType, flags);
            if(items != null && items.size() > 0) {
                Set<String> pkgNameSet = new HashSet<>();
                for(ResolveInfo resolveInfo : items) {
                    pkgNameSet.add(resolveInfo.providerInfo.packageName);
                }
                // 防止重复
                Iterator<ResolveInfo> iterator1 = result.iterator();
                while (iterator1.hasNext()) {
                    ResolveInfo resolveInfo = iterator1.next();
                    if (pkgNameSet.contains(resolveInfo.providerInfo.packageName)) {
                        iterator1.remove();
                    }
                }
                result.addAll(items);
            }
        }
    }

    /**
     * queryIntentServices gets the same flag forcing and filtering as the provider hook, but with
     * no authority check and no merge of plugin results. Only the list the system returned is
     * filtered and repacked.
     */
    private static class IntentServicesHook extends MethodHook {
        private boolean includeDisabled = false;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            List<ResolveInfo> resolves = ParceledListSliceJBMR2.getList.invoke(result);
            // 去掉脏应用
            if(resolves != null && resolves.size() > 0) {
                Iterator<ResolveInfo> iterator = resolves.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    ServiceInfo info = resolveInfo.serviceInfo;
                    if(info != null && ActionFilter.isBlockedPackage(info.packageName)) {
                        iterator.remove();
                    }
                }
                PluginPackageManager.getInstance().fillResolveInfos(resolves);
                Iterator<ResolveInfo> iterator1 = resolves.iterator();
                while (iterator1.hasNext()) {
                    ResolveInfo resolveInfo = iterator1.next();
                    ServiceInfo info = resolveInfo.serviceInfo;
                    // After the fill, a service counts as enabled only if both it and its
                    // application are enabled.
                    boolean enabled = info.enabled && info.applicationInfo.enabled;
                    if(!includeDisabled && !enabled) {
                        iterator1.remove();
                    }
                }
            }

            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return result;
            }
            // The filtered list is repacked only when args[2] is an Integer. With a Long flag
            // argument, the original result object is returned.
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer)) {
                return result;
            }
            result = ParceledListSliceJBMR2.ctor.newInstance(resolves);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            includeDisabled = false;
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer || args[2] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            // The low 32 bits are enough to read GET_DISABLED_COMPONENTS, which is bit 0x200.
            int flags = ((Number) args[2]).intValue();
            if(resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            if ((flags & PackageManager.GET_DISABLED_COMPONENTS) != 0)
                includeDisabled = true;
            // Example: Integer 0x10 is sent as Integer 0x210, and Long 0x10 as Long 0x210.
            // flagsOfType keeps the boxed type the binder method expects.
            args[2] = flagsOfType(args[2], ((Number) args[2]).longValue() | PackageManager.GET_DISABLED_COMPONENTS);
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * resolveService runs queryIntentServices on the host's PackageManager and returns the first
     * match, or null when there are none. The system's own resolveService is not called for
     * well-formed arguments. When that PackageManager is the one install patched, the query passes
     * through IntentServicesHook as well. The flags are cut to an int, and from Android 13 they
     * are passed through ResolveInfoFlags.of.
     */
    private static class ResolveServiceHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer || args[2] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            int flags = ((Number) args[2]).intValue();
            if(resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            List<ResolveInfo> items;
            if (SdkChecks.isAndroid13OrLater()) {
                items = host.getPackageManager().queryIntentServices(intent,PackageManager.ResolveInfoFlags.of(flags));
            } else {
                items = host.getPackageManager().queryIntentServices(intent, flags);
            }
            ResolveInfo ret = (items != null && items.size() > 0) ? items.get(0) : null;
            setResult(ret);
            return true;
        }
    }

    /**
     * queryIntentReceivers gets exactly the handling of queryIntentActivities, including keeping
     * exported and plug-package entries even when they are disabled.
     */
    private static class IntentReceiversHook extends IntentActivitiesHook {

    }

    /**
     * queryIntentActivityOptions. The arguments are checked by position: caller ComponentName,
     * specific Intent[], specific types String[], the main Intent in args[3], its type in args[4],
     * and flags in args[5]. Any mismatch leaves the call alone. The bit handling matches the other
     * query hooks, and afterInvoke fills the entries, drops disabled ones unless asked for, and
     * returns the original result object rather than a new slice.
     */
    private static class ActivityOptionsHook extends MethodHook {
        private boolean includeDisabled = false;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            List<ResolveInfo> resolves = ParceledListSliceJBMR2.getList.invoke(result);
            if(resolves != null) {
                PluginPackageManager.getInstance().fillResolveInfos(resolves);
                Iterator<ResolveInfo> iterator = resolves.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    ActivityInfo info = resolveInfo.activityInfo;
                    // After the fill, an activity counts as enabled only if both it and its
                    // application are enabled.
                    boolean enabled = info.enabled && info.applicationInfo.enabled;
                    if(!includeDisabled && !enabled) {
                        iterator.remove();
                    }
                }
            }
            super.afterInvoke(receiver, method, args, result, host);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            includeDisabled = false;
            if(args == null || args.length <= 5) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            if(!(args[0] == null || args[0] instanceof ComponentName)
                    || !(args[1] == null || args[1] instanceof Intent[])
                    || !(args[2] == null || args[2] instanceof String[])
                    || !(args[3] instanceof Intent)
                    || !(args[4] == null || args[4] instanceof String)
                    || !(args[5] instanceof Integer || args[5] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }

            Intent intent = (Intent)args[3];
            String resolvedType = (String)args[4];
            if(resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            Object flags = args[5];
            // Android 13 and later pass the flags as long, and earlier versions as int. Example:
            // int 0x40 is sent as 0x240.
            if (SdkChecks.isAndroid13OrLater()) {
                if (((long)flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
                args[5] = (long)flags | PackageManager.GET_DISABLED_COMPONENTS;
            } else {
                if (((int)flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
                args[5] = (int)flags | PackageManager.GET_DISABLED_COMPONENTS;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * queryIntentActivities, and through the subclass queryIntentReceivers. afterInvoke drops
     * activities of blocked packages, fills the rest from plugin data, and removes disabled
     * activities unless the caller asked for them. Exported activities and those of
     * PlugClient.getPlugPkg() are kept even when disabled.
     */
    private static class IntentActivitiesHook extends MethodHook {
        /**
         * True if includes components that are disabled in the system.
         */
        private boolean includeDisabled = false;

        /**
         * True only for ACTION_VIEW with a data URI whose scheme is exactly "http" or "https". The
         * comparison is case-sensitive, and a missing or empty scheme gives false.
         */
        private boolean isHttpViewIntent(Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null) {
                String scheme = intent.getData().getScheme();
                if (TextUtils.isEmpty(scheme)) {
                    return false;
                }
                return scheme.equals("http") || scheme.equals("https");
            }
            return false;
        }

        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            List<ResolveInfo> resolves = ParceledListSliceJBMR2.getList.invoke(result);
            // 去掉脏应用
            if(resolves != null && resolves.size() > 0) {
                Iterator<ResolveInfo> iterator = resolves.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    ActivityInfo info = resolveInfo.activityInfo;
                    if(info != null && ActionFilter.isBlockedPackage(info.packageName)) {
                        iterator.remove();
                    }
                }
                PluginPackageManager.getInstance().fillResolveInfos(resolves);
                Iterator<ResolveInfo> iterator1 = resolves.iterator();
                while (iterator1.hasNext()) {
                    ResolveInfo resolveInfo = iterator1.next();
                    ActivityInfo info = resolveInfo.activityInfo;
                    boolean enabled = info.enabled && info.applicationInfo.enabled;
                    if(!includeDisabled && !enabled) {
                        // The enabled test is skipped for these two cases, so the entry stays in
                        // the list.
                        if ((info.exported) || (TextUtils.equals(info.packageName, PlugClient.getPlugPkg()))) {
                            continue;
                        }
                        iterator1.remove();
                    }
                }
            }
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return result;
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer)) {
                return result;
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            Object value = args[2];
            if (SdkChecks.isAndroid13OrLater()) {
                if (((long)value & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
            }else{
                if (((int)value & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
            }
            if (!includeDisabled && !ComponentHelper.isExcludedIntent(intent)) {
                args[2] = (SdkChecks.isAndroid13OrLater())? (Object) ((long)value|PackageManager.GET_DISABLED_COMPONENTS): (Object) ((int)value | PackageManager.GET_DISABLED_COMPONENTS);
            }
            // The filtered list is packed into a new slice for the caller.
            result = ParceledListSliceJBMR2.ctor.newInstance(resolves);
            return result;
        }

        /**
         * Records the caller's GET_DISABLED_COMPONENTS bit and then forces the bit on for the
         * system call. Up to Android 9 (P) the bit is added only when the intent is not an
         * http/https VIEW intent, and the value is boxed as Integer. From Android 10 (Q) it is
         * always added and keeps the argument's boxed type. Example: on Android 9, an https VIEW
         * intent with flags 0 is sent with 0, and any other intent with 0x200.
         */
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            includeDisabled = false;
            if (args != null && args.length > 2 && (args[0] instanceof Intent) && ((args[1] == null) || (args[1] instanceof String)) && (args[2] instanceof Integer || args[2] instanceof Long)) {
                Intent intent = (Intent) args[0];
                String resolvedType = (String) args[1];
                int flags = ((Number) args[2]).intValue();
                if (resolvedType != null) {
                    intent.setDataAndType(intent.getData(), resolvedType);
                }
                if ((flags & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !isHttpViewIntent(intent)) {
                    args[2] = flags | PackageManager.GET_DISABLED_COMPONENTS;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    args[2] = flagsOfType(args[2], ((Number) args[2]).longValue() | PackageManager.GET_DISABLED_COMPONENTS);
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * canForwardTo compares args[2] and args[3] with == and reports the outcome, without calling
     * the system, whenever both are Integer.
     */
    protected static class CanForwardHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 3
                    || !(args[2] instanceof Integer) || !(args[3] instanceof Integer)) {
                return super.beforeInvoke(receiver, method, args, host);
            }

            if(args[2] == args[3]) {
                setResult(true);
            } else {
                setResult(false);
            }
            return true;
        }
    }

    /**
     * resolveIntent runs queryIntentActivities on the host's PackageManager and removes activities
     * that are not exported, unless they belong to a plugin package. It returns the first
     * remaining match, or null. List order decides the winner, not the system's best-match choice.
     * Example: [unexported activity of a system package, activity of a plugin] resolves to the
     * plugin activity.
     */
    private static class ResolveIntentHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 2
                    || !(args[0] instanceof Intent)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            if((args[1] != null && !(args[1] instanceof String))
                    || !(args[2] instanceof Integer || args[2] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            Intent intent = (Intent)args[0];
            String resolvedType = (String)args[1];
            int flags = ((Number) args[2]).intValue();
            if(resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            List<ResolveInfo> items ;
            if (SdkChecks.isAndroid13OrLater()) {
                items = host.getPackageManager().queryIntentActivities(intent,PackageManager.ResolveInfoFlags.of(flags));
            } else {
                items = host.getPackageManager().queryIntentActivities(intent, flags);
            }
            // The filter applies only to packages that PluginPackageManager does not hold, so
            // plugin activities are kept whether or not they are exported.
            if(items != null && items.size() > 0) {
                // 过滤掉本地应用未导出的组件
                Iterator<ResolveInfo> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    if(!PluginPackageManager.getInstance().hasPackage(resolveInfo.activityInfo.packageName)) {
                        if (!resolveInfo.activityInfo.exported) {
                            iterator.remove();
                        }
                    }
                }
            }
            ResolveInfo ret = (items != null && items.size() > 0) ? items.get(0) : null;
            setResult(ret);
            return true;
        }
    }

    /**
     * getUidForSharedUser: every call is passed to the base beforeInvoke.
     */
    private static class SharedUidHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }

            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * The uid of this process maps to CRuntime.plugPkgName, and any other uid goes to the system.
     * args[0] is unboxed without a check, so it must be a non-null Integer.
     */
    private static class NameForUidHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {

            int uid = (int) args[0];
            if (uid != android.os.Process.myUid()) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            setResult(CRuntime.plugPkgName);
            return true;
        }
    }

    private static class SignaturesHook extends MethodHook {
        /**
         * Result codes: a null first array gives NEITHER_SIGNED or FIRST_NOT_SIGNED, a null second
         * array gives SECOND_NOT_SIGNED, and arrays of different length never match. Single
         * entries compare with equals, and longer arrays compare as sets, so order is ignored.
         * Example: [A, B] and [B, A] match, while [A, A] and [A, B] do not, since the sets {A} and
         * {A, B} differ.
         */
        private static int compareSignatures(Signature[] s1, Signature[] s2) {
            if (s1 == null) {
                return (s2 == null)
                        ? PackageManager.SIGNATURE_NEITHER_SIGNED
                        : PackageManager.SIGNATURE_FIRST_NOT_SIGNED;
            }

            if (s2 == null) {
                return PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
            }

            if (s1.length != s2.length) {
                return PackageManager.SIGNATURE_NO_MATCH;
            }

            // Since both signature sets are of size 1 we know the final result.
            if (s1.length == 1) {
                return s1[0].equals(s2[0])
                        ? PackageManager.SIGNATURE_MATCH
                        : PackageManager.SIGNATURE_NO_MATCH;
            }

            HashSet<Signature> set1 = new HashSet<>();
            for (Signature sig : s1) {
                set1.add(sig);
            }
            HashSet<Signature> set2 = new HashSet<>();
            for (Signature sig : s2) {
                set2.add(sig);
            }
            return set1.equals(set2)
                    ? PackageManager.SIGNATURE_MATCH
                    : PackageManager.SIGNATURE_NO_MATCH;
        }
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {

            if(args == null || args.length <= 1
                    || !(args[0] instanceof String) || !(args[1] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String pkg1 = (String) args[0];
            String pkg2 = (String) args[1];
            // checkSignatures is answered here only when at least one side is an enabled plugin.
            // Each side's signatures come from PluginPackageManager first, and the host
            // PackageManager is the fallback. A lookup that throws leaves that side null, so it
            // counts as unsigned.
            if(PluginPackageManager.getInstance().isPluginEnabled(pkg1)
                    || PluginPackageManager.getInstance().isPluginEnabled(pkg2)) {
                PackageInfo pi1 = PluginPackageManager.getInstance().getPackageInfo(pkg1, PackageManager.GET_SIGNATURES);
                if(pi1 == null) {
                    try {
                        pi1 = host.getPackageManager().getPackageInfo(pkg1, PackageManager.GET_SIGNATURES);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                PackageInfo pi2 = PluginPackageManager.getInstance().getPackageInfo(pkg2, PackageManager.GET_SIGNATURES);
                if(pi2 == null) {
                    try {
                        pi2 = host.getPackageManager().getPackageInfo(pkg2, PackageManager.GET_SIGNATURES);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                Signature[] sigs1 = pi1 != null ? pi1.signatures : null;
                Signature[] sigs2 = pi2 != null ? pi2.signatures : null;
                setResult(compareSignatures(sigs1, sigs2));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * checkPermission for plugin packages. Contacts, SMS (read and send), call log and calendar
     * permissions read as granted when the matching CRuntime.virtualDevice switch is on. Every
     * other permission is decided by checkPermission2. Packages for which isHostPkg holds are
     * granted everything, and all other packages go to the system.
     */
    private static class CheckPermissionHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 1
                    || !(args[0] instanceof String) || !(args[1] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String perm = (String) args[0];
            String pkg = (String) args[1];
            // A plugin package never reaches the system here: every path in this branch calls
            // setResult and returns true.
            if(PluginPackageManager.getInstance().hasPackage(pkg)) {

                if(CRuntime.virtualDevice.isContactsVirtual()
                        && (Manifest.permission.READ_CONTACTS
                        .equals(perm) || Manifest.permission.WRITE_CONTACTS.equals(perm))){
                    setResult(PackageManager.PERMISSION_GRANTED);
                    return true;
                } else if(CRuntime.virtualDevice.isSmsVirtual()
                        && (Manifest.permission.READ_SMS
                        .equals(perm) || Manifest.permission.SEND_SMS.equals(perm))){
                    setResult(PackageManager.PERMISSION_GRANTED);
                    return true;
                }  else if(CRuntime.virtualDevice.isCallLogVirtual()
                        && (Manifest.permission.READ_CALL_LOG.equals(perm) || Manifest.permission.WRITE_CALL_LOG.equals(perm))){
                    setResult(PackageManager.PERMISSION_GRANTED);
                    return true;
                }else if(CRuntime.virtualDevice.isCalendarVirtual()
                        && (Manifest.permission.WRITE_CALENDAR.equals(perm) || Manifest.permission.READ_CALENDAR.equals(perm))){
                    setResult(PackageManager.PERMISSION_GRANTED);
                    return true;
                }
                setResult(PluginPackageManager.getInstance().checkPermission2(perm, pkg));
                return true;
            } else if (isHostPkg(pkg)) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }

    }

    /**
     * getProviderInfo uses the ComponentInfoHook logic unchanged. The subclass only gives it its
     * own instance and thus its own includeDisabled field.
     */
    private static class ProviderInfoHook extends ComponentInfoHook {

    }

    /**
     * getServiceInfo uses the ComponentInfoHook logic unchanged, with its own instance.
     */
    private static class ServiceInfoHook extends ComponentInfoHook {

    }

    /**
     * getReceiverInfo uses the ComponentInfoHook logic unchanged, with its own instance.
     */
    private static class ReceiverInfoHook extends ComponentInfoHook {

    }

    /**
     * getActivityInfo and its subclasses. GET_DISABLED_COMPONENTS is forced on if the caller left
     * it off, the returned ComponentInfo is filled with plugin data, and the result is null when
     * the component or its application is disabled unless the caller's flags had the bit. Example:
     * caller flags 0 are sent as 0x200, and a disabled result comes back as null; with caller
     * flags 0x200 a disabled result is returned.
     */
    private static class ComponentInfoHook extends MethodHook {
        // activity service provider receiver
        private boolean includeDisabled;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(!(result instanceof ComponentInfo)) {
                return result;
            }
            ComponentInfo cinfo = (ComponentInfo)result;
            PluginPackageManager.getInstance().fillComponentInfos(cinfo);
            boolean enabled = cinfo.enabled && cinfo.applicationInfo.enabled;
            if(!includeDisabled && !enabled) {
                return null;
            }
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            includeDisabled = false;
            if(args == null || args.length <= 1) {
                return super.beforeInvoke(receiver, method, args, host);
            }

            if(!(args[0] instanceof ComponentName) || !(args[1] instanceof Integer || args[1] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            Object value = args[1];
            // Android 13 and later pass the flags as long, and earlier versions as int. The
            // argument is rewritten only when the bit was missing.
            if (SdkChecks.isAndroid13OrLater()) {
                if (((long) value & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                } else {
                    args[1] = (long)value | PackageManager.GET_DISABLED_COMPONENTS;
                }
            } else {
                if (((int) value & PackageManager.GET_DISABLED_COMPONENTS) != 0) {
                    includeDisabled = true;
                } else {
                    args[1] = (int)value | PackageManager.GET_DISABLED_COMPONENTS;
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * getApplicationInfo. Blocked packages read as null, and plugin packages are answered from
     * getPluginApplicationInfo2 without asking the system. Other replies from the system have
     * their source directories redirected by PluginPackageManager, unless the call carried the
     * -321 marker.
     */
    protected static class ApplicationInfoHook extends MethodHook {
        /**
         * Set for each call, and true only when the flags were -321. It turns off
         * redirectSourceDirs in afterInvoke.
         */
        boolean skipFilter = false;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(result instanceof ApplicationInfo) {
                if (!skipFilter) {
                    PluginPackageManager.getInstance().redirectSourceDirs((ApplicationInfo)result);
                }
            }
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            skipFilter = false;
            if (args == null
                    || args.length <= 0
                    || !(args[0] instanceof String)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String pkg = (String) args[0];
            if (ActionFilter.isBlockedPackage(pkg)) {
                setResult(null);
                return true;
            }
            if ((args.length > 1) && (args[1] instanceof Integer || args[1] instanceof Long)) {
                // -321 为内部调用标记，跳过源目录重定向
                if(((Number) args[1]).intValue() == -321) {
                    // Example: flags -321 are replaced by 0 of the same boxed type, and both the
                    // plugin lookup and any system call then see flags 0.
                    args[1] = flagsOfType(args[1], 0);
                    skipFilter = true;
                }
                // The plugin lookup runs only when a flags argument is present. With a bare
                // package name the call goes to the system and its reply is still redirected.
                ApplicationInfo ai = PluginPackageManager.getInstance().getPluginApplicationInfo2(pkg, ((Number) args[1]).intValue());
                if(ai != null) {
                    setResult(ai);
                    return true;
                }
            }

            return super.beforeInvoke(receiver, method, args, host);
        }

    }

    /**
     * getPackagesHoldingPermissions. beforeInvoke stores the plugin packages holding the
     * permissions, and afterInvoke appends the system's packages to that list and returns it as a
     * new slice, so plugin entries come first. When the plugin list is null, the system result is
     * returned unchanged. args[0] is cast to String[] without a check.
     */
    private static class PackagesHoldingPermissionHook extends MethodHook {
        List<PackageInfo> pendingPackages;
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(pendingPackages != null) {
                if(result != null) {
                    List<PackageInfo> list = ParceledListSliceJBMR2.getList.invoke(result);
                    if(list != null) {
                        pendingPackages.addAll(list);
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(pendingPackages);
            }
            // Cleared after each call, so a later call whose arguments fail the check in
            // beforeInvoke does not reuse this list.
            pendingPackages = null;
            super.afterInvoke(receiver, method, args, result, host);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if(args == null || args.length <= 2 || !(args[1] instanceof Integer || args[1] instanceof Long)) {
                return super.beforeInvoke(receiver, method, args, host);
            }
            String[] perms = (String[]) args[0];
            int flags = ((Number) args[1]).intValue();
            pendingPackages = PluginPackageManager.getInstance()
                    .getPackagesHoldingPermissions(perms, flags);
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * getAllPermissionGroups. When args[0] is a String, the system's groups and the plugin groups
     * are merged by name, with the system entry kept on a clash, and a new slice is returned.
     * Rebuilding through a HashMap loses the original order. Example: system [g1, g2] with plugin
     * [g2b, g3], where g2b has the name g2, yields g1, g2 and g3 in map order, with g2 taken from
     * the system.
     */
    protected static class AllPermissionGroupsHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            List<PermissionGroupInfo> list = ParceledListSliceJBMR2.getList.invoke(result);
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                List<PermissionGroupInfo> otherList
                        = PluginPackageManager.getInstance().getAllPermissionGroups();
                // With no system list, the plugin list is used as is. With an empty plugin list,
                // the system list is repacked unchanged.
                if(list == null) {
                    list = otherList;
                } else {
                    if(otherList != null && otherList.size() > 0) {
                        HashMap<String, PermissionGroupInfo> map = new HashMap<>();
                        for(PermissionGroupInfo pi : list) {
                            map.put(pi.name, pi);
                        }
                        for(PermissionGroupInfo pi : otherList) {
                            if(!map.containsKey(pi.name)) {
                                map.put(pi.name, pi);
                            }
                        }
                        list = new ArrayList<>(map.values());
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(list);
            } else {
                super.afterInvoke(receiver, method, args, result, host);
            }
            return result;
        }
    }

    /**
     * queryPermissionsByGroup. The system's permissions are merged with
     * PluginPackageManager.queryPermissionsByGroup(group) by permission name, with the system
     * entry kept on a clash, and repacked into a new slice. The HashMap rebuild does not keep
     * order. Without a String group argument, the reply only goes through the base afterInvoke.
     */
    protected static class PermissionsByGroupHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            List<PermissionInfo> list = ParceledListSliceJBMR2.getList.invoke(result);
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String group = (String) args[0];
                List<PermissionInfo> otherList = PluginPackageManager.getInstance().queryPermissionsByGroup(group);
                if(list == null) {
                    list = otherList;
                } else {
                    if(otherList != null && otherList.size() > 0) {
                        HashMap<String, PermissionInfo> map = new HashMap<>();
                        for(PermissionInfo pi : list) {
                            map.put(pi.name, pi);
                        }
                        for(PermissionInfo pi : otherList) {
                            if(!map.containsKey(pi.name)) {
                                map.put(pi.name, pi);
                            }
                        }
                        list = new ArrayList<>(map.values());
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(list);
            } else {
                super.afterInvoke(receiver, method, args, result, host);
            }
            return result;
        }
    }

    /**
     * getPermissionGroupInfo falls back to plugin data only when the system returned null. A
     * system answer is never replaced.
     */
    protected static class PermissionGroupInfoHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(result == null && args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String group = (String) args[0];
                result = PluginPackageManager.getInstance().getPermissionGroupInfo(group);
            } else {
                super.afterInvoke(receiver, method, args, result, host);
            }
            return result;
        }
    }

    /**
     * getPermissionInfo falls back to PluginPackageManager only when the system returned null. A
     * non-null system answer passes through the base afterInvoke.
     */
    protected static class PermissionInfoHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(result == null && args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String perm = (String) args[0];
                result = PluginPackageManager.getInstance().getPermissionInfo(perm);
            } else {
                super.afterInvoke(receiver, method, args, result, host);
            }
            return result;
        }
    }

    /**
     * Swaps an enabled plugin's package name for the host's own in args[0], so the system returns
     * the host's gids. The array is edited in place before being passed on.
     */
    protected static class PackageGidsHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String packageName = (String) args[0];
                if(PluginPackageManager.getInstance().isPluginEnabled(packageName)) {
                    args[0] = host.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * isPackageAvailable is true for any package that PluginPackageManager holds, without asking
     * the system.
     */
    protected static class PackageAvailableHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String packageName = (String) args[0];
                if(PluginPackageManager.getInstance().hasPackage(packageName)) {
                    setResult(true);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * isPackageFrozen is false for any package that PluginPackageManager holds, without asking the
     * system.
     */
    protected static class PackageFrozenHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String packageName = (String) args[0];
                if(PluginPackageManager.getInstance().hasPackage(packageName)) {
                    setResult(false);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * getPackageUid and getPackageUidEtc. Plugin packages report this process's uid, blocked
     * packages report -1, and all others go to the system. The plugin check runs first.
     */
    private static class PackageUidHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            if (args != null && args.length > 0
                    && (args[0] instanceof String)) {
                String packageName = (String) args[0];
                if(PluginPackageManager.getInstance().hasPackage(packageName)) {
                    setResult(android.os.Process.myUid());
                    return true;
                } else if (ActionFilter.isBlockedPackage(packageName)) {
                    setResult(-1);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

    /**
     * getPackageInfo. Blocked packages read as null. Otherwise the 0x00400000 bit is cleared and
     * GET_DISABLED_COMPONENTS is set in args[1], as an int before Android 13 and a long from 13. A
     * returned PackageInfo is filled with plugin data, and disabled state does not hide it.
     * Example before 13: 0x00400040 is sent as 0x00000240.
     */
    protected static class PackageInfoHook extends MethodHook {
        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context host) {
            if(result instanceof PackageInfo) {
                PluginPackageManager.getInstance().fillPackageInfoArray((PackageInfo) result);
            }
            return result;
        }

        @Override
        public boolean beforeInvoke(Object receiver, Method method, Object[] args, Context host) {
            // args[0] is cast without a check, and args[1] is read without a length check, so both
            // must be present.
            if (ActionFilter.isBlockedPackage((String) args[0])) {
                setResult(null);
                return true;
            }
            Object flags = args[1];
            if (SdkChecks.isAndroid13OrLater()) {
                if ((0x00400000L & (long)flags) != 0) {
                    flags = (long)flags & ~0x00400000L;
                }
            } else {
                if ((0x00400000 & (int)flags) != 0) {
                    flags = (int)flags & ~0x00400000;
                }
            }
            if (SdkChecks.isAndroid13OrLater()) {
                args[1] = (long)flags | PackageManager.GET_DISABLED_COMPONENTS;
            } else {
                args[1] = (int)flags | PackageManager.GET_DISABLED_COMPONENTS;
            }
            return super.beforeInvoke(receiver, method, args, host);
        }
    }

}
