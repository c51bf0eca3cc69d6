/*
 * Tracks plugin packages and answers package-manager calls about them. Records live in a
 * name-keyed map of CPackageLite. The constructor loads that map from a marshalled Parcel in
 * plugs.ini, and SaveHandler rewrites the file a few seconds after installs, uninstalls or
 * component-state changes. Each such change also bumps packagesVersion, so getInstalledPackages
 * can skip unchanged copies. Queries about independently installed plugins go to
 * VirtualPackageManager and are filtered by each component's stored enabled state, while
 * host-installed packages are looked up through HostPackageManager. Install events and size
 * reports run on InstallHandler's thread, and observer callbacks are posted to SaveHandler.
 */
package com.py.chaos.host.pm;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.py.chaos.compat.AppInfoPatcher;
import com.py.chaos.compat.ComponentEnabler;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.ipc.ICPackageManager;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CPackage;
import com.py.chaos.parcel.CPackageLite;
import com.py.chaos.parcel.CReceiverInfo;
import com.py.chaos.parcel.packageinstaller.CPackageInstallInfo;
import com.py.chaos.parcel.packageinstaller.PackageInstallNotifier;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.util.AbiUtils;
import com.py.chaos.util.FileCleaner;
import com.py.chaos.util.FileRedirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CPackageManagerService extends ICPackageManager.Stub {
    /**
     * Actions that checkForProtectedActions looks for in an IntentFilter; being static and public,
     * whatever fills this set applies to every caller of that method.
     */
    public static Set<String> protectedActions = new HashSet<String>();

    static CPackageManagerService instance = null;

    /**
     * Lazily builds the one service under the class lock; the inner null check keeps a second
     * thread that waited on the lock from running the constructor again, which would start another
     * handler thread and reread plugs.ini.
     */
    public static CPackageManagerService get() {
        if (instance == null) {
            synchronized (CPackageManagerService.class) {
                if (instance == null) {
                    instance = new CPackageManagerService();
                }
            }
        }
        return instance;
    }

    /**
     * Guarded by synchronizing on the list itself; onPluginStatusChange copies it under that lock
     * before calling any observer.
     */
    public List<PackageObserver> observers;
    /**
     * Bound to the looper of the background HandlerThread started in the constructor, so install
     * events and size walks run off the caller's thread.
     */
    private InstallHandler installHandler;
    HostPackageManager hostManager;

    VirtualPackageManager virtualManager;

    Intent viewIntent;

    /**
     * Incremented on every install, uninstall and component-state change; getInstalledPackages
     * compares it with the caller's last seen value to decide whether to copy records.
     */
    private int packagesVersion = 0;
    /**
     * Package name to record; the map object itself is the lock for every synchronized access, and
     * readFromFile swaps in a new map only while the constructor runs.
     */
    private Map<String, CPackageLite> packages;

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of whichever
     * thread first constructs the service; delayed saves and observer notifications run there.
     */
    SaveHandler saveHandler = new SaveHandler();

    /**
     * Keyed as "package@action"; holds the receiver lists that queryStaticReceivers parsed from
     * APKs, and the stored lists are handed back as they are to later callers.
     */
    private Map<String, List<CReceiverInfo>> receiverCache;

    public CPackageManagerService() {
        // The thread must be started before getLooper can return its looper for InstallHandler.
        HandlerThread handlerThread = new HandlerThread("chaos_pkg_observer");
        handlerThread.start();
        observers = new ArrayList<PackageObserver>();
        installHandler = new InstallHandler(handlerThread.getLooper());
        packages = new HashMap<String, CPackageLite>();
        receiverCache = new HashMap<String, List<CReceiverInfo>>();
        hostManager = new HostPackageManager();

        // On a missing, unreadable or short file the empty map created above stays in place; the
        // returned format marker is not used here.
        readFromFile();
        virtualManager = new VirtualPackageManager();

        packages.size();
        printInstalledPackages();
    }

    private void printInstalledPackages() {
        for (int i = 0; i < packages.size(); i++) {
            packages.get(i);
        }
    }

    /**
     * Reads plugs.ini as one Parcel laid out as an int format marker, an int count, then that many
     * CPackageLite records, and returns the marker (1 as written by saveToFile) or -1 on any
     * failure. Example: a file written with two plugins parses as 1, 2, record, record, and the
     * map ends up with those two names.
     */
    private int readFromFile() {
        System.currentTimeMillis();
        int result = -1;
        Parcel data = Parcel.obtain();
        FileInputStream listFileIn = null;
        try {
            File listFile = new File(AccountFiles.getConfigDir(), "plugs.ini");
            listFileIn = new FileInputStream(listFile);
            // The buffer is sized from the file length, so the whole file is taken in one piece
            // before parsing.
            byte[] listFileBuf = new byte[(int) listFile.length()];
            // A single read must fill the whole buffer; a short read skips parsing, leaving the
            // map as it was and the result at -1.
            if (listFileIn.read(listFileBuf) == listFileBuf.length) {
                data.unmarshall(listFileBuf, 0, listFileBuf.length);
                // unmarshall leaves the position at the end of the data, so it must be reset
                // before the first readInt.
                data.setDataPosition(0);

                result = data.readInt();
                int size = data.readInt();

                // The new map replaces the old one outright; if two records share a package name,
                // the later one wins.
                this.packages = new HashMap<String, CPackageLite>();
                for (int i = 0; i < size; i++) {
                    CPackageLite p = CPackageLite.CREATOR.createFromParcel(data);
                    this.packages.put(p.packageName, p);
                }
            }
        } catch (FileNotFoundException e) {
            // 尚未保存过插件列表
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Recycling returns the Parcel to the pool and the stream is closed whether or not
            // reading succeeded.
            data.recycle();
            FileRedirector.closeQuietly(listFileIn);
            System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Writes the layout that readFromFile expects. The record snapshot is marshalled while holding
     * the map lock, but the file itself is written after the lock is released, so other threads
     * are not blocked on disk I/O. Errors are only printed.
     */
    private void saveToFile() {
        System.currentTimeMillis();
        Parcel data = Parcel.obtain();
        FileOutputStream listFileOut = null;
        try {
            // Format marker, returned by readFromFile as its result.
            data.writeInt(1);
            synchronized (packages) {
                data.writeInt(packages.size());
                for (CPackageLite item : packages.values()) {
                    item.writeToParcel(data, 0);
                }
            }

            byte[] listBuf = data.marshall();
            File listFile = new File(AccountFiles.getConfigDir(), "plugs.ini");
            // FileOutputStream opened without append replaces the previous contents of plugs.ini.
            listFileOut = new FileOutputStream(listFile);
            listFileOut.write(listBuf);
            listFileOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            FileRedirector.closeQuietly(listFileOut);
            System.currentTimeMillis();
        }
    }

    /**
     * Decides enablement in three steps: an unknown package counts as enabled; an explicit entry
     * in componentStates wins next; otherwise the component is enabled unless its class is listed
     * in disabledComponents. Example: with componentStates {A=false}, A is disabled even if not
     * listed; B with no entry but present in disabledComponents is disabled too.
     */
    private boolean isEnabled(ComponentName componentName) {
        synchronized (packages) {
            CPackageLite cpl = packages.get(componentName.getPackageName());
            if (cpl == null) {
                return true;
            }
            Boolean isEnabled = cpl.componentStates.get(componentName.getClassName());
            if (isEnabled == null) {
                return !cpl.disabledComponents.contains(componentName.getClassName());
            }
            return isEnabled;
        }
    }

    /**
     * Null observers and ones already registered (by equals) are ignored, so each observer is
     * notified at most once per event.
     */
    public void addPackageObserver(PackageObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Returns null when the filter has none of the protected actions, so the caller keeps the
     * original. Otherwise returns a copy holding every original action plus each protected one
     * mapped through StubIntents.toPlugAction; the passed filter is left untouched. Example:
     * actions {A, B} with only B protected gives a copy with A, B and toPlugAction(B).
     */
    @Override
    public IntentFilter checkForProtectedActions(IntentFilter filter) {
        HashSet<String> actions = new HashSet<>();

        // Protected actions are collected first so the copy is only built when at least one
        // matched.
        for (Iterator<String> it = filter.actionsIterator(); it.hasNext(); ) {
            String action = it.next();
            if (protectedActions.contains(action)) {
                actions.add(action);
            }
        }
        if (actions.size() <= 0) {
            return null;
        }

        IntentFilter copy = new IntentFilter(filter);
        for (String action : actions) {
            copy.addAction(StubIntents.toPlugAction(action));
        }
        return copy;
    }

    /**
     * Answered by the host package manager for the calling package.
     */
    public int checkPackagePermission(String permission, String callingPackage) {
        return hostManager.checkPermission(permission, callingPackage);
    }

    /**
     * 校验MainApk内部的权限。
     */
    public int checkPackagePermissionInManifest(String permission, String pkgName) {
        // A null package is denied outright. A known independent plugin needs the permission
        // granted to it in the virtual package manager, while a shared plugin only needs it
        // declared in its manifest. An unknown package is logged and falls through to the location
        // rule below.
        if (pkgName == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        CPackageLite cPackageLite = getCPackage(pkgName);
        if (cPackageLite != null) {
            if (cPackageLite.independent) {
                // 独立安装的Plugin？
                if (virtualManager.hasPermission(permission, pkgName)) {
                    return PackageManager.PERMISSION_GRANTED;
                }
            } else {
                // 共享权限的Plugin？
                if (virtualManager.isPermissionDeclared(permission, pkgName)) {
                    return PackageManager.PERMISSION_GRANTED;
                }
            }
        } else {
            Log.e("CPMS", "permission checkPackagePermissionInManifest independent=null");
        }
        // 拥有精确定位权限时也视为拥有粗略定位权限
        if (TextUtils.equals("android.permission.ACCESS_COARSE_LOCATION", permission)
                && virtualManager.hasPermission("android.permission.ACCESS_FINE_LOCATION", pkgName)) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    @Override
    public int checkPermission(String permission, String pkgName, String callingPkg) {
        // Two different packages are checked: dangerous and special-access permissions are checked
        // against callingPkg through the host, everything else against pkgName's own manifest.
        if (HostPackageManager.SPECIAL_PERMISSIONS.contains(permission)
                || HostPackageManager.RUNTIME_PERMISSIONS.contains(permission)) {
            // 危险权限和特殊访问权限直接交给宿主检查
            return checkPackagePermission(permission, callingPkg);
        } else {
            return checkPackagePermissionInManifest(permission, pkgName);
        }
    }

    @Override
    public int deleteApplicationCacheFiles(String packageName) {
        // Returns -3 for an unknown package and 0 after deleting. The package is stopped before
        // its cache folder is removed, so no running plugin process keeps writing into it during
        // the deletion.
        synchronized (packages) {
            CPackageLite cpl = packages.get(packageName);
            if (cpl == null) {
                return -3;
            }
            CActivityManagerService.get().forceStopPackage(packageName);
            deletePlugFolder(packageName, "cache", 0, false);
            return 0;
        }
    }

    private void deletePlugFolder(String pkgName, String folder, int flags, boolean remember) {
        // Removes the named folder under the plugin's data directory together with everything in
        // it.
        FileCleaner.deleteRecursively(new File(AccountFiles.getDataDir(pkgName), folder));
    }

    /**
     * Rewrites each ResolveInfo in place with the stored component state of its owning package.
     * When a package has no record, null is handed to ComponentEnabler as is. The lock is held for
     * the whole loop, so all entries see one consistent map.
     */
    private void fixResolveInfos(List<ResolveInfo> retList) {
        synchronized (packages) {
            for (ResolveInfo resolveInfo : retList) {
                if (resolveInfo.activityInfo != null) {
                    CPackageLite cpl = packages.get(resolveInfo.activityInfo.packageName);
                    ComponentEnabler.applyComponentState(cpl, resolveInfo.activityInfo);
                }
                if (resolveInfo.providerInfo != null) {
                    CPackageLite cpl = packages.get(resolveInfo.providerInfo.packageName);
                    ComponentEnabler.applyComponentState(cpl, resolveInfo.providerInfo);
                }
                if (resolveInfo.serviceInfo != null) {
                    CPackageLite cpl = packages.get(resolveInfo.serviceInfo.packageName);
                    ComponentEnabler.applyComponentState(cpl, resolveInfo.serviceInfo);
                }
            }
        }
    }

    private void addDexIoRedirect(ApplicationInfo applicationInfo) {
        String abis = SdkChecks.getNullValue();
        if (abis.contains("arm")) {
            File appZip = new File(applicationInfo.publicSourceDir);

            File dex64Target = new File(
                    String.format(Locale.ENGLISH, "/data/dalvik-cache/%s/%s@classes.dex",
                            "arm", applicationInfo.publicSourceDir.substring(1).replace('/', '@')));

            File oatTarget3 = new File(
                    String.format(Locale.ENGLISH, "%s/%s/%s",
                            appZip.getParent(), "arm", appZip.getName().replace(".apk", "odex")));
            File oatTarget2 = new File(
                    String.format(Locale.ENGLISH, "%s/oat/%s/%s",
                            appZip.getParent(), "arm", appZip.getName().replace(".apk", "odex")));

            if (!dex64Target.exists() && !oatTarget2.exists() && !oatTarget3.exists()) {
                File oatForArm = AccountFiles.getOdexDir(applicationInfo.packageName);
                if (!oatForArm.exists()) {
                    oatForArm.mkdirs();
                }
                String odexPath = String.format("%s%s", oatForArm, "oatdex.odex");

                return;
            }
            dex64Target.getAbsolutePath();
            oatTarget2.getAbsolutePath();
        } else if (abis.contains("x86")) {

        }
    }

    @Override
    public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) {
        // The directory walk is posted to InstallHandler so it does not block the binder caller;
        // with a null observer there is no one to report to, so nothing is queued.
        if (observer != null) {
            installHandler.obtainMessage(HANDLER_MSG_PACKAGE_STATS, new PackageSizeTask(packageName, observer)).sendToTarget();
        }
    }

    @Override
    public ActivityInfo getPluginActivityInfo(ComponentName componentName, int flags) {
        // Only independent plugins are answered here; a component found but switched off through
        // setComponentEnabledSetting or disabledComponents yields null, as if it did not exist.
        if (!isIndependentPackage(componentName.getPackageName())) {
            return null;
        }
        ActivityInfo activityInfo = virtualManager.getActivityInfo(componentName, flags);
        if (activityInfo != null && !isEnabled(componentName)) {
            return null;
        }
        return activityInfo;
    }

    @Override
    public ApplicationInfo getPluginApplicationInfo(String packageName, int flags) {
        // Non-independent packages get null here, so their info has to come from the host package
        // manager.
        if (!isIndependentPackage(packageName)) {
            return null;
        }
        return virtualManager.getApplicationInfo(packageName, flags);
    }

    @Override
    public PackageInfo getIndependPackageInfo(String packageName, int flags) {
        if (!isIndependentPackage(packageName)) {
            return null;
        }
        return virtualManager.getPackageInfo(packageName, flags);
    }

    @Override
    public List<ApplicationInfo> getPluginInstalledApplications(int flags) {
        // 独立安装的Plugin
        Set<String> packages = getIndependentPkgs();
        List<ApplicationInfo> virtualApps = virtualManager.getApplicationInfos(flags, packages);
        return virtualApps;
    }

    @Override
    public List<PackageInfo> getPluginInstalledPackages(int flags) {
        // The package set is a snapshot, so a plugin installed during the query is not included.
        Set<String> pkgs = getIndependentPkgs();
        List<PackageInfo> virtualPkgs = virtualManager.getPackageInfos(flags, pkgs);
        return virtualPkgs;
    }

    @Override
    public List<PackageInfo> getPluginPackagesHoldingPermissions(String[] permissions, int flags) {
        // 独立安装的Plugin
        Set<String> packages = getIndependentPkgs();
        if (packages != null) {
            return virtualManager.getPackagesHoldingPermissions(packages, permissions, flags);
        }
        return null;
    }

    @Override
    public PermissionGroupInfo getPluginPermissionGroupInfo(String name) {
        Set<String> packages = getIndependentPkgs();
        if (packages != null) {
            return virtualManager.getPermissionGroupInfo(packages, name);
        }
        return null;
    }

    @Override
    public List<PermissionGroupInfo> getAllPluginPermissionGroups() {
        Set<String> packages = getIndependentPkgs();
        if (packages != null) {
            return virtualManager.getPermissionGroups(packages);
        }
        return null;
    }

    @Override
    public PermissionInfo getPluginPermissionInfo(String name) {
        Set<String> packages = getIndependentPkgs();
        if (packages != null) {
            return virtualManager.getPermissionInfo(packages, name);
        }
        return null;
    }

    @Override
    public ProviderInfo getPluginProviderInfo(ComponentName componentName, int flags) {
        // Same gate as the activity lookup: independent plugins only, and a disabled provider
        // reads as absent.
        if (!isIndependentPackage(componentName.getPackageName())) {
            return null;
        }
        ProviderInfo providerInfo = virtualManager.getProviderInfo(componentName, flags);
        if (providerInfo != null && !isEnabled(componentName)) {
            return null;
        }
        return providerInfo;
    }

    @Override
    public ActivityInfo getPluginReceiverInfo(ComponentName componentName, int flags) {
        // 独立安装的plugin
        if (!isIndependentPackage(componentName.getPackageName())) {
            return null;
        }
        ActivityInfo activityInfo = virtualManager.getReceiverInfo(componentName, flags);
        if (activityInfo != null && !isEnabled(componentName)) {
            return null;
        }
        return activityInfo;
    }

    @Override
    public ServiceInfo getPluginServiceInfo(ComponentName componentName, int flags) {
        // Same gate as the activity lookup: independent plugins only, and a disabled service reads
        // as absent.
        if (!isIndependentPackage(componentName.getPackageName())) {
            return null;
        }
        ServiceInfo serviceInfo = virtualManager.getServiceInfo(componentName, flags);
        if (serviceInfo != null && !isEnabled(componentName)) {
            return null;
        }
        return serviceInfo;
    }

    /**
     * Returns a fresh set built under the map lock, so callers can iterate it while other threads
     * install or uninstall; with no independent plugins it is empty, not null.
     */
    public Set<String> getIndependentPkgs() {
        Set<String> result = null;
        synchronized (packages) {
            result = new HashSet<String>();
            for (String pkg : packages.keySet()) {
                CPackageLite cpl = packages.get(pkg);
                if (cpl.independent) {
                    result.add(pkg);
                }
            }
        }
        return result;
    }

    /**
     * Lists the names stored inside the records, independent or not, as a new set the caller may
     * modify.
     */
    public Set<String> getInstalledPkgs() {
        Set<String> result = new HashSet<String>();
        synchronized (packages) {
            for (CPackageLite item : packages.values()) {
                result.add(item.packageName);
            }
        }
        return result;
    }

    /**
     * Hands back the live record from the map, not a copy, so changes made by a caller act on the
     * stored state that saveToFile writes.
     */
    public CPackageLite getCPackage(String packageName) {
        synchronized (packages) {
            return packages.get(packageName);
        }
    }

    public List<CReceiverInfo> queryStaticReceivers(String packageName, String action) {
        List<CReceiverInfo> result = new ArrayList<CReceiverInfo>();

        CPackageLite cpl = getCPackage(packageName);
        if (cpl == null) {
            return result;
        }
        String key = packageName + "@" + action;
        result = receiverCache.get(key);
        // A stored null counts as a miss, so a package whose parser returned no receiver list is
        // parsed again on every call.
        if (result != null) {
            return result;
        }
        String apkPath = null;
        if (cpl.independent) {
            apkPath = AccountFiles.getApkFile(packageName).getAbsolutePath();
        } else {
            try {
                apkPath = hostManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).publicSourceDir;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(apkPath)) {
            return new ArrayList<CReceiverInfo>();
        }
        result = PackageParserBase.create(CRuntime.hostContext, apkPath, 1).getReceivers();
        if (result != null) {
            // Filtering uses the iterator so entries can be removed while walking the list.
            for (Iterator<CReceiverInfo> it = result.iterator(); it.hasNext(); ) {
                CReceiverInfo info = it.next();
                if (!TextUtils.equals(info.processName, action)) {
                    it.remove();
                }
            }
        }
        receiverCache.put(key, result);
        return result;
    }

    /**
     * Only user 0 is reported.
     */
    public int[] getUsers() {
        return new int[]{0};
    }

    @Override
    public ProviderInfo resolvePluginContentProvider(String name, int flags) {
        // Authority lookup across independent plugins; a provider found but disabled is reported
        // as absent.
        Set<String> packages = getIndependentPkgs();
        ProviderInfo providerInfo = virtualManager.resolveContentProvider(name, flags, packages);
        if (providerInfo != null && !isEnabled(new ComponentName(providerInfo.packageName, providerInfo.name))) {
            return null;
        }
        return providerInfo;
    }

    @Override
    public List<PermissionInfo> queryPluginPermissionsByGroup(String group) {
        Set<String> packages = getIndependentPkgs();
        if (packages != null) {
            return virtualManager.getPermissionsInGroup(packages, group);
        }
        return null;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentActivities(Intent intent, String resolvedType, int flags) {
        Set<String> packages = getIndependentPkgs();
        // Disabled entries are removed from the returned list with the same rules as isEnabled.
        List<ResolveInfo> result = virtualManager.queryIntentActivities(intent, resolvedType, flags, packages);
        Iterator<ResolveInfo> it = result.iterator();
        while (it.hasNext()) {
            ActivityInfo info = it.next().activityInfo;
            if (!isEnabled(new ComponentName(info.packageName, info.name))) {
                it.remove();
            }
        }
        return result;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentReceivers(Intent intent, String resolvedType, int flags) {
        Set<String> packages = getIndependentPkgs();
        List<ResolveInfo> result = virtualManager.queryIntentReceivers(intent, resolvedType, flags, packages);
        // Disabled receivers are dropped below regardless of the flags passed in.
        int disabledFlag = flags & PackageManager.MATCH_DISABLED_COMPONENTS;
        Iterator<ResolveInfo> it = result.iterator();
        while (it.hasNext()) {
            ActivityInfo info = it.next().activityInfo;
            if (!isEnabled(new ComponentName(info.packageName, info.name))) {
                it.remove();
            }
        }
        return result;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentServices(Intent intent, String resolvedType, int flags) {
        Set<String> packages = getIndependentPkgs();
        // Each remaining entry is checked against the stored enabled state of its service.
        List<ResolveInfo> result = virtualManager.queryServices(intent, resolvedType, flags, packages);
        Iterator<ResolveInfo> it = result.iterator();
        while (it.hasNext()) {
            ServiceInfo info = it.next().serviceInfo;
            if (!isEnabled(new ComponentName(info.packageName, info.name))) {
                it.remove();
            }
        }
        return result;
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        // Disabled services are always requested, so that fixResolveInfos can apply the stored
        // states before the filter below. Example: flags 0 sets allowDisabled to false, queries
        // with MATCH_DISABLED_COMPONENTS, then drops entries whose serviceInfo.enabled ends up
        // false; callers passing MATCH_DISABLED_COMPONENTS keep everything.
        final boolean allowDisabled = (flags & PackageManager.MATCH_DISABLED_COMPONENTS) != 0;
        flags |= PackageManager.MATCH_DISABLED_COMPONENTS;
        List<ResolveInfo> result = virtualManager.queryIntentServices(intent, flags, getIndependentPkgs());
        if (result != null) {
            fixResolveInfos(result);
            // 要求我们同时列出disable的结果

            if (!allowDisabled) {
                for (Iterator<ResolveInfo> it = result.iterator(); it.hasNext(); ) {
                    ResolveInfo reInfo = it.next();
                    if (!reInfo.serviceInfo.enabled) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<ResolveInfo> queryPluginIntentProviders(Intent intent, String resolvedType, int flags) {
        Set<String> packages = getIndependentPkgs();
        // Provider query results are filtered the same way as activities and services.
        List<ResolveInfo> result = virtualManager.queryIntentProviders(intent, resolvedType, flags, packages);
        Iterator<ResolveInfo> it = result.iterator();
        while (it.hasNext()) {
            ProviderInfo info = it.next().providerInfo;
            if (!isEnabled(new ComponentName(info.packageName, info.name))) {
                it.remove();
            }
        }
        return result;
    }

    @Override
    public List<ProviderInfo> queryPluginContentProviders(String processName, int flags) {
        Set<String> packages = getIndependentPkgs();
        // Providers for the given process across independent plugins, with disabled ones removed.
        List<ProviderInfo> result = virtualManager.queryContentProviders(processName, flags, packages);

        Iterator<ProviderInfo> it = result.iterator();
        while (it.hasNext()) {
            ProviderInfo info = it.next();
            if (!isEnabled(new ComponentName(info.packageName, info.name))) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Returns an empty list for a null intent; otherwise queries the host package manager with
     * disabled components included, applies stored states, and drops an entry only when all three
     * hold: its activity is disabled, it is not an alias (no targetActivity), and the intent lacks
     * the LAUNCHER category. Example: a launcher query keeps disabled activities, while a plain
     * VIEW query drops them.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        if (intent == null) {
            return Collections.emptyList();
        }
        final boolean allowDisabled = (flags & PackageManager.MATCH_DISABLED_COMPONENTS) != 0;
        flags |= PackageManager.MATCH_DISABLED_COMPONENTS; // 要求我们同时列出disable的结果
        List<ResolveInfo> retList = hostManager.queryIntentActivities(intent, flags);
        if (retList != null) {
            fixResolveInfos(retList);
            Set<String> categories = intent.getCategories();
            for (Iterator<ResolveInfo> it = retList.iterator(); it.hasNext(); ) {
                ResolveInfo reInfo = it.next();
                if (!allowDisabled) {
                    if (!reInfo.activityInfo.enabled
                            && reInfo.activityInfo.targetActivity == null
                            && (categories == null || !categories.contains(Intent.CATEGORY_LAUNCHER))) {
                        Log.e("CPMS", "queryIntentActivities 移除掉不包含 android.intent.category.LAUNCHER 的ResolveInfo "
                                + reInfo.activityInfo);
                        it.remove();
                    }
                }
            }
        }
        return retList;
    }

    /**
     * What codes for InstallHandler messages.
     */
    public static final int HANDLER_MSG_INSTALL_START = 2;
    public static final int HANDLER_MSG_AM_INSTALL = 3;
    public static final int HANDLER_MSG_MP_INSTALL = 4;
    public static final int HANDLER_MSG_PACKAGE_STATS = 5;

    /**
     * Patches each ApplicationInfo in place using a fresh record marked independent that carries
     * only the package name, not the stored record from the map; null entries are skipped.
     */
    public void fixApplicationInfos(List<ApplicationInfo> appInfos) {
        if (appInfos == null) {
            return;
        }
        for (ApplicationInfo appInfo : appInfos) {
            if (appInfo == null) {
                continue;
            }
            CPackageLite cpl = new CPackageLite();
            cpl.independent = true;
            cpl.packageName = appInfo.packageName;
            AppInfoPatcher.fixApplicationInfo(appInfo, cpl);
        }
    }

    /**
     * Applies component state from a fresh independent record holding only the package name to
     * each component in place; a null array or null elements are skipped.
     */
    public void fixComponentInfos(ComponentInfo... components) {
        if (components == null) {
            return;
        }
        for (ComponentInfo componentInfo : components) {
            if (componentInfo == null) {
                continue;
            }
            CPackageLite cpl = new CPackageLite();
            cpl.independent = true;
            cpl.packageName = componentInfo.packageName;
            ComponentEnabler.applyComponentState(cpl, componentInfo);
        }
    }

    /**
     * One temporary record is used per ResolveInfo; its packageName is reset to the owner of each
     * of the activity, service and provider parts before that part is patched.
     */
    public void fixInnerResolveInfos(List<ResolveInfo> resolveInfos) {
        if (resolveInfos == null) {
            return;
        }
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo == null) {
                continue;
            }
            CPackageLite cpl = new CPackageLite();
            cpl.independent = true;
            if (resolveInfo.activityInfo != null) {
                cpl.packageName = resolveInfo.activityInfo.packageName;
                ComponentEnabler.applyComponentState(cpl, resolveInfo.activityInfo);
            }
            if (resolveInfo.serviceInfo != null) {
                cpl.packageName = resolveInfo.serviceInfo.packageName;
                ComponentEnabler.applyComponentState(cpl, resolveInfo.serviceInfo);
            }
            if (resolveInfo.providerInfo != null) {
                cpl.packageName = resolveInfo.providerInfo.packageName;
                ComponentEnabler.applyComponentState(cpl, resolveInfo.providerInfo);
            }
        }
    }

    /**
     * Fills each PackageInfo in place through PluginPackageManager from a fresh independent record
     * with only the package name set.
     */
    public void fixPackageInfos(PackageInfo... packages) {
        if(packages==null) return;
        for (PackageInfo packageInfo : packages) {
            if (packageInfo == null) {
                continue;
            }
            CPackageLite cpl = new CPackageLite();
            cpl.independent = true;
            cpl.packageName = packageInfo.packageName;
            PluginPackageManager.fillPackageInfo(packageInfo, cpl);
        }
    }


    /**
     * Delegates one element at a time to the varargs form; a null list does nothing.
     */
    public void fixPackageInfos(List<PackageInfo> packages) {
        if (packages != null) {
            for (PackageInfo pkg : packages) {
                fixPackageInfos(pkg);
            }
        }
    }

    /**
     * Same in-place patch as fixComponentInfos, for a list of providers.
     */
    public void fixProviderInfos(List<ProviderInfo> providers) {
        if (providers == null) {
            return;
        }
        for (ProviderInfo providerInfo : providers) {
            if (providerInfo == null) {
                continue;
            }
            CPackageLite cpl = new CPackageLite();
            cpl.independent = true;
            cpl.packageName = providerInfo.packageName;
            ComponentEnabler.applyComponentState(cpl, providerInfo);
        }
    }

    /**
     * Looks in the independent plugins first and then in the host; a package unknown to both, or
     * one without a sharedUserId, maps to its own name. Example: two packages declaring
     * sharedUserId "s" both map to "s", while a package with none maps to itself.
     */
    public String getShareUserId(String pkgName) {
        PackageInfo info = getIndependPackageInfo(pkgName, 0);
        try {
            if (info == null) {
                info = hostManager.getPackageInfo(pkgName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return pkgName;
        }
        // a package without a shared user id has a uid of its own
        return info.sharedUserId != null ? info.sharedUserId : pkgName;
    }

    @Override
    public boolean hasSameShareUid(String pkgName, String symbolPkgName) {
        String pkgId = getShareUserId(pkgName);
        String symbolId = getShareUserId(symbolPkgName);
        return TextUtils.equals(pkgId, symbolId);
    }

    /**
     * Unknown packages count as not independent, so the plugin lookup methods return null for
     * them.
     */
    public boolean isIndependentPackage(String packageName) {
        synchronized (packages) {
            CPackageLite cpl = packages.get(packageName);
            if (cpl == null) {
                return false;
            }
            return cpl.independent;
        }
    }

    /**
     * Also returned, without any record being created, when the host package itself is passed in.
     */
    private static final int PACKAGE_VERIFIED = 1;

    /**
     * Registers an app already installed on the host as a plugin. It returns 2 when the host does
     * not know the package and 0 once the merged record is stored. The existing record, the APK
     * parsed from the host's copy, and the host ApplicationInfo are merged, native libraries are
     * copied when the bitness fits, times and version are set, and a save is scheduled.
     */
    @Override
    public int installPlug(String packageName) {
        if (TextUtils.equals(CRuntime.hostPkgName, packageName)) {
            return PACKAGE_VERIFIED;
        }

        PackageManager pm = CRuntime.hostContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        if (packageInfo == null) {
            return 2;
        }

        CPackageLite replacedCPL = getCPackage(packageName);
        boolean isReplace = (replacedCPL != null);

        // replacedCPL is null on a first install, so merge has to cope with a missing previous
        // record.
        CPackageLite p = CPackage.merge(replacedCPL,
                PackageParserBase.create(CRuntime.hostContext, packageInfo.applicationInfo.publicSourceDir, 1),
                packageInfo.applicationInfo);

        // Native libraries are copied only when the plugin's bitness matches the running process,
        // since a process of the other bitness cannot load them.
        if (p.is64Bit == CRuntime.is64BitRuntime) {
            AbiUtils.getSupportedAbis(CRuntime.is64BitRuntime);
            copyAbiLib(packageInfo.applicationInfo, AbiUtils.getSupportedAbis(CRuntime.is64BitRuntime));
        }
        // installTime is set only on a first install, while updateTime is set every time. Example:
        // a first install at time T gives both times T, and a reinstall at a later time U keeps
        // installTime T and sets updateTime U.
        long time = System.currentTimeMillis();
        if (!isReplace) {
            p.installTime = time;
        }
        p.updateTime = time;
        p.versionCode = packageInfo.versionCode;
        p.versionName = packageInfo.versionName;
        synchronized (packages) {
            packages.put(packageName, p);
            // The version bump under the lock tells getInstalledPackages callers to fetch a fresh
            // copy.
            packagesVersion++;
        }
        asyncSaveFile();
        return 0;
    }

    /**
     * Hands an APK file to the system installer through an ACTION_VIEW intent; a missing file does
     * nothing. NEW_TASK is needed because the host context is not an activity.
     */
    public void installApkToOuter(String packagePath) {
        File apkFile = new File(packagePath);
        if (!apkFile.exists()) {
            return;
        }
        viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(CRuntime.hostContext, ActionNames.FILE_PROVIDER_AUTHORITY, apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        viewIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        CRuntime.hostContext.startActivity(viewIntent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean copyAbiLib(ApplicationInfo applicationInfo, String[] cpuType) {
        if (TextUtils.isEmpty(applicationInfo.publicSourceDir)) {
            return false;
        }
        File nativeLibDir = AccountFiles.getNativeLibDir(applicationInfo.packageName);
        // The old directory is wiped first so libraries from a previous version cannot linger
        // beside the new ones.
        FileRedirector.removeDir(nativeLibDir.getAbsolutePath());
        nativeLibDir.mkdirs();

        try {
            Map<String, Map<String, ZipEntry>> mappedZipFiles = new HashMap<String, Map<String, ZipEntry>>();
            ZipFile zipFile = new ZipFile(applicationInfo.publicSourceDir);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (zipEntry.isDirectory() || !zipEntry.getName().startsWith("lib/")) {
                    continue;
                }
                String[] paths = zipEntry.getName().split("/");
                // Only exact three-part names are used: "lib/arm64-v8a/libx.so" splits into three,
                // while a deeper path such as "lib/a/b/c.so" splits into four and is skipped.
                if (paths == null || paths.length != 3) {
                    continue;
                }
                Map<String, ZipEntry> zipEntryMaps = mappedZipFiles.get(paths[1]);
                if (zipEntryMaps == null) {
                    zipEntryMaps = new HashMap<String, ZipEntry>();
                    mappedZipFiles.put(paths[1], zipEntryMaps);
                }
                zipEntryMaps.put(paths[2], zipEntry);
            }

            Map<String, ZipEntry> zipEntryList = new HashMap<String, ZipEntry>();
            for (String abi : cpuType) {
                Map<String, ZipEntry> entries = mappedZipFiles.get(abi);
                if (entries == null) continue;
                for (Map.Entry<String, ZipEntry> entry : entries.entrySet()) {
                    String name = entry.getKey();
                    ZipEntry zip = entry.getValue();
                    // The first ABI to supply a file name keeps it, which makes the order of
                    // cpuType decide.
                    if (zipEntryList.containsKey(name)) continue;
                    zipEntryList.put(name, zip);
                }
            }

            for (Map.Entry<String, ZipEntry> entry : zipEntryList.entrySet()) {
                String name = entry.getKey();
                ZipEntry zipEntry = entry.getValue();

                File targetFile = new File(nativeLibDir, name);
                // A failed copy of one library is logged and the rest still get copied; the method
                // still returns true.
                try {
                    FileRedirector.copyStream(zipFile.getInputStream(zipEntry), new FileOutputStream(targetFile));
                    // Readable and executable by everyone but writable only by the owner, so
                    // plugin processes can load the file.
                    targetFile.setReadable(true, false);
                    targetFile.setWritable(true, true);
                    targetFile.setExecutable(true, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            zipFile.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isLockedPackage(String packageName) {
        return virtualManager.isPackageReady(packageName);
    }

    /**
     * Drops the record and schedules a save, returning 0 even when the package was unknown; the
     * version is bumped either way, so clients refetch. Plugin files are not touched here.
     */
    public int uninstallPackage(String packageName) {
        synchronized (packages) {
            packages.remove(packageName);
            packagesVersion++;
        }
        asyncSaveFile();
        return 0;
    }

    public void onPackageInstallStarted(CPackageInstallInfo installInfo) {
        // Queued to InstallHandler, so the package name lookup and the notification happen on its
        // background thread.
        Message.obtain(installHandler, HANDLER_MSG_INSTALL_START, installInfo).sendToTarget();
    }

    public void onMarketPackageInstall(CPackageInstallInfo installInfo) {
        Message.obtain(installHandler, HANDLER_MSG_MP_INSTALL, installInfo).sendToTarget();
    }

    public void sendPackageInstallInfo(CPackageInstallInfo installInfo) {
        Message.obtain(installHandler, HANDLER_MSG_AM_INSTALL, installInfo).sendToTarget();
    }

    /**
     * Handles the four message codes on the background thread; other codes are ignored.
     */
    public class InstallHandler extends Handler {
        public InstallHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (HANDLER_MSG_INSTALL_START == msg.what) {
                CPackageInstallInfo info = (CPackageInstallInfo) msg.obj;
                // When only an APK path is known, the name is read by parsing the file, and only
                // if it is a regular file.
                if (TextUtils.isEmpty(info.packageName) && !TextUtils.isEmpty(info.apkPath)) {
                    File packageFile = new File(info.apkPath);
                    if (packageFile.isFile()) {
                        info.packageName = PackageParserBase.create(null, info.apkPath, 0).getPackageName();
                    }
                }

                PackageInstallNotifier.getInstance().notifyInstallStarted(info.packageName);
            } else if (HANDLER_MSG_AM_INSTALL == msg.what) {
                CPackageInstallInfo info = (CPackageInstallInfo) msg.obj;

                // Hands the APK to the system installer, then reports -3 to both observer kinds
                // straight away, without waiting for the installer to finish.
                CPackageManagerService.get().installApkToOuter(info.apkPath);

                info.resultCode = -3;

                if (info.observer2 != null) {
                    try {
                        info.observer2.onPackageInstalled(info.packageName, -3, "", null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (info.observer != null) {
                    try {
                        info.observer.packageInstalled(info.packageName, info.resultCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            } else if (HANDLER_MSG_MP_INSTALL == msg.what) {
                CPackageInstallInfo info = (CPackageInstallInfo) msg.obj;
                // Passes on the result code that the market install request already carries.
                PackageInstallNotifier.getInstance().notifyInstallFinished(info.packageName, info.resultCode);
            } else if (HANDLER_MSG_PACKAGE_STATS == msg.what) {
                ((PackageSizeTask) msg.obj).reportStats();
            }
        }
    }

    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        // Any requested state other than DEFAULT or ENABLED is stored as DISABLED. The old state
        // comes only from componentStates, so an entry missing there counts as DEFAULT even if the
        // class is in disabledComponents. On a change, DEFAULT removes the entry and the others
        // store a Boolean, a delayed save follows, and the package is stopped unless DONT_KILL_APP
        // is set. Example: DISABLED_USER is stored as false. Unknown packages are ignored.
        boolean needForceStop = false;
        boolean needSave = false;
        synchronized (packages) {
            CPackageLite cpl = packages.get(componentName.getPackageName());
            if (cpl != null) {
                if (newState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        && newState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }

                int oldState;
                Boolean isEnabled = cpl.componentStates.get(componentName.getClassName());
                if (isEnabled == null) {
                    oldState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                } else if (isEnabled) {
                    oldState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                } else {
                    oldState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
                if (oldState != newState) {
                    if (newState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                        cpl.componentStates.remove(componentName.getClassName());
                    } else {
                        cpl.componentStates.put(componentName.getClassName(), newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                    }
                    needSave = true;
                    needForceStop = (flags & PackageManager.DONT_KILL_APP) == 0;
                }
            }
        }
        // The save and the force stop run after the lock is released, so neither is done while
        // holding the package map.
        if (needSave) {
            saveToFileDelay();
        }
        if (needForceStop) {
            CActivityManagerService.get().forceStopPackage(componentName.getPackageName());
        }
    }

    /**
     * Each save pass removes any further queued save messages, so several requests waiting in the
     * queue produce one write.
     */
    public class SaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int w = msg.what;
            if (w == MSG_DO_SAVE) {
                saveToFile();
                removeMessages(MSG_DO_SAVE);
            } else if (w == MSG_WAKEUP_APPS) {
                CActivityManagerService.get().wakeupApps(false);
                removeMessages(MSG_WAKEUP_APPS);
            }
        }
    }

    static final int MSG_DO_SAVE = 0;
    static final int MSG_WAKEUP_APPS = 1;

    /**
     * Schedules a write three seconds out unless one is already pending, so bursts of changes
     * share one write. Example: an install at 0 s and an uninstall at 1 s both land in the single
     * save at 3 s.
     */
    private void asyncSaveFile() {
        synchronized (packages) {
            if (!saveHandler.hasMessages(MSG_DO_SAVE)) {
                saveHandler.sendEmptyMessageDelayed(MSG_DO_SAVE, 3 * 1000);
            }
        }
    }

    /**
     * Same coalesced save, but it also bumps the version, because component state changes alter
     * records without any other bump.
     */
    private void saveToFileDelay() {
        synchronized (packages) {
            packagesVersion++;
            if (!saveHandler.hasMessages(MSG_DO_SAVE)) {
                saveHandler.sendEmptyMessageDelayed(MSG_DO_SAVE, 3 * 1000);
            }
        }
    }

    @Override
    public int getInstalledPackages(int version, List<CPackageLite> packages) {
        synchronized (this.packages) {
            if (version == packagesVersion || packages == null) {
                return packagesVersion;
            }
            List<CPackageLite> tmp = new ArrayList<CPackageLite>(this.packages.size());
            for (CPackageLite pl : this.packages.values()) {
                tmp.add(new CPackageLite(pl));
            }

            packages.clear();
            packages.addAll(tmp);
        }
        return packagesVersion;
    }

    /**
     * Takes the first activity that queryIntentActivities keeps, or null when none is left.
     */
    public ResolveInfo resolveIntent(Intent intent, int flags) {
        List<ResolveInfo> results = queryIntentActivities(intent, flags);
        if (results != null && results.size() > 0) {
            return results.get(0);
        } else {
            return null;
        }
    }

    @Override
    public ApplicationInfo proxyGetApplicationInfo(String packageName, int flags) {
        try {
            return CRuntime.hostContext.getPackageManager().getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Any exception from the service query is logged and treated as no match, so callers get null.
     */
    public ResolveInfo resolveService(Intent intent, int flags) {
        List<ResolveInfo> list = null;
        try {
            list = queryIntentServices(intent, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public Intent getLaunchIntentForPackage(String packageName) {
        return hostManager.getLaunchIntentForPackage(packageName);
    }

    /**
     * Unknown packages are reported as not stopped.
     */
    public boolean isPackageStopped(String callingPackage) {
        synchronized (packages) {
            CPackageLite cpl = packages.get(callingPackage);
            if (cpl != null) {
                return cpl.stopped;
            }
        }
        return false;
    }

    @Override
    public boolean isPlug(String plugPackage) {
        // True for any recorded package, whether independent or shared with the host.
        return packages.containsKey(plugPackage);
    }

    /**
     * Created on the binder thread by getPackageSizeInfo and run on InstallHandler's thread, where
     * it walks the plugin's directories and reports a PackageStats.
     */
    public static class PackageSizeTask {

        /** receives the size in bytes of a file or directory */
        public interface SizeCallback {
            void onSize(long length);
        }

        public String packageName;
        public IPackageStatsObserver observer;

        public PackageSizeTask(String packageName, IPackageStatsObserver observer) {
            this.packageName = packageName;
            this.observer = observer;
        }

        /**
         * An independent plugin's code size is its stored APK; for other plugins it is the size of
         * the odex directory plus the native library directory kept for them.
         */
        private long computeCodeSize() {
            if (get().isIndependentPackage(packageName)) {
                return sizeOf(AccountFiles.getApkFile(packageName));
            }
            long size = sizeOf(AccountFiles.getOdexDir(packageName)) + sizeOf(AccountFiles.getNativeLibDir(packageName));
            String[] abis64 = new String[0];
            // SUPPORTED_64_BIT_ABIS exists only from Lollipop, so older devices keep the empty
            // array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis64 = Build.SUPPORTED_64_BIT_ABIS;
            }
            return abis64 != null && abis64.length > 0 ? size + sizeOf(AccountFiles.getNativeLibDir(packageName)) : size;
        }

        /**
         * A null package name is reported as a failed request; exceptions, including binder errors
         * while calling the observer, are only logged.
         */
        public void reportStats() {
            try {
                if (packageName != null) {
                    observer.onGetStatsCompleted(buildPackageStats(), true);
                } else {
                    observer.onGetStatsCompleted(null, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public PackageStats buildPackageStats() {
            // Cache sizes are measured first because data sizes are totals minus cache. Example: a
            // data directory of 10 MB holding 2 MB of cache gives cacheSize 2 MB and dataSize 8
            // MB.
            PackageStats stats = new PackageStats(packageName);
            // cache
            stats.cacheSize = sizeOf(new File(AccountFiles.getDataDir(packageName), "cache/"));
            // external cache
            stats.externalCacheSize = sizeOf(new File(AccountFiles.getExternalDataDir(packageName), "cache/"));
            // data
            stats.dataSize = sizeOf(AccountFiles.getDataDir(packageName)) - stats.cacheSize;
            stats.externalDataSize = sizeOf(AccountFiles.getExternalDataDir(packageName)) - stats.externalCacheSize;
            // code
            stats.codeSize = computeCodeSize();
            File file = Environment.getExternalStorageDirectory();
            // OBB size is measured under Android/obb/<package> on the shared external storage.
            stats.externalObbSize = sizeOf(new File(file, "/Android/obb/" + packageName));
            return stats;
        }

        /**
         * The callback writes into a one-element array, because an anonymous class can only
         * capture effectively final locals. The array is read right after computeSize returns, so
         * only a length reported before then counts, and the result stays 0 if none was.
         */
        private long sizeOf(File file) {
            final long[] sz = new long[]{0};
            FileRedirector.computeSize(new SizeCallback() {
                @Override
                public void onSize(long length) {
                    sz[0] = length;
                }
            }, file);
            return sz[0];
        }


    }

    /**
     * Notifies observers on SaveHandler's thread, where type 0 means added, 1 removed, 2 replaced
     * and 3 auto-upgraded; other types notify no one. Observers are copied under the lock first,
     * so callbacks run without holding it and can register new observers without breaking the
     * loop.
     */
    public void onPluginStatusChange(final String packageName, final int type, final boolean does) {
        Runnable notifyRun = new Runnable() {
            @Override
            public void run() {
                List<PackageObserver> willNotify = null;
                synchronized (observers) {
                    willNotify = new ArrayList<PackageObserver>(observers);
                }
                for (int i = 0; i < willNotify.size(); i++) {
                    PackageObserver observer = willNotify.get(i);
                    if (type == 0) {
                        observer.onPluginPackageAdded(packageName, does);
                    } else if (type == 1) {
                        observer.onPluginPackageRemoved(packageName, does);
                    } else if (type == 2) {
                        observer.onPluginPackageReplaced(packageName);
                    } else if (type == 3) {
                        observer.onPluginAutoUpgradeSystemPackage(packageName, does);
                    }
                }
            }
        };
        saveHandler.post(notifyRun);
    }
}
