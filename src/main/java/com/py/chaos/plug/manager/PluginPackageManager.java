package com.py.chaos.plug.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.py.chaos.compat.AppInfoPatcher;
import com.py.chaos.compat.ComponentEnabler;
import com.py.chaos.filter.ActionFilter;
import com.py.chaos.host.ipc.ICPackageManager;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CPackageLite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The clone process's side of the host's package manager: the installed clones (kept in step with the
 * host by its package list version) and the rewriting of the system's answers for their packages.
 */
public class PluginPackageManager extends ManagerBase<ICPackageManager> {

    static PluginPackageManager instance;

    private final List<CPackageLite> packages = new ArrayList<>();
    private int packagesVersion = -1;

    public PluginPackageManager() {
        super(StubIntents.PACKAGE_SERVICE);
    }

    public static PluginPackageManager getInstance() {
        synchronized (PluginPackageManager.class) {
            if (instance == null) {
                instance = new PluginPackageManager();
            }
            return instance;
        }
    }

    private List<CPackageLite> getPackages() {
        synchronized (packages) {
            try {
                packagesVersion = bindDaemon().getInstalledPackages(packagesVersion, packages);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<>(packages);
        }
    }

    public CPackageLite getPackageLite(String packageName) {
        for (CPackageLite cpl : getPackages()) {
            if (cpl.packageName.equals(packageName)) {
                return cpl;
            }
        }
        return null;
    }

    public boolean hasPackage(String packageName) {
        return packageName != null && getPackageLite(packageName) != null;
    }

    public boolean isPluginEnabled(String packageName) {
        return hasPackage(packageName);
    }

    public String[] getInstalledPackageNames() {
        List<CPackageLite> list = getPackages();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).packageName;
        }
        return names;
    }

    public int installPlugin(String packageName) {
        try {
            return bindDaemon().installPlug(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            return bindDaemon().getIndependPackageInfo(packageName, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ApplicationInfo getPluginApplicationInfo2(String packageName, int flags) {
        if (!hasPackage(packageName)) {
            return null;
        }
        try {
            return bindDaemon().getPluginApplicationInfo(packageName, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ApplicationInfo> getInstalledApplications(int flags) {
        try {
            return bindDaemon().getPluginInstalledApplications(flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
        try {
            return bindDaemon().getPluginPackagesHoldingPermissions(permissions, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags) {
        try {
            return bindDaemon().queryPluginIntentProviders(intent, resolvedType, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int checkPermission2(String permission, String packageName) {
        try {
            return bindDaemon().checkPermission(permission, packageName, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return PackageManager.PERMISSION_DENIED;
    }

    public PermissionInfo getPermissionInfo(String name) {
        try {
            return bindDaemon().getPluginPermissionInfo(name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PermissionGroupInfo getPermissionGroupInfo(String name) {
        try {
            return bindDaemon().getPluginPermissionGroupInfo(name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<PermissionInfo> queryPermissionsByGroup(String group) {
        try {
            return bindDaemon().queryPluginPermissionsByGroup(group);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<PermissionGroupInfo> getAllPermissionGroups() {
        try {
            return bindDaemon().getAllPluginPermissionGroups();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getComponentEnabledState(ComponentName component) {
        CPackageLite cpl = getPackageLite(component.getPackageName());
        Boolean enabled = cpl != null ? cpl.componentStates.get(component.getClassName()) : null;
        if (enabled == null) {
            return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        }
        return enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public void setComponentEnabled(ComponentName component, int state, int flags) {
        try {
            bindDaemon().setComponentEnabledSetting(component, state, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void deleteAppCache(String packageName) {
        try {
            bindDaemon().deleteApplicationCacheFiles(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getPackageSizeInfo2(String packageName, IPackageStatsObserver observer) {
        try {
            bindDaemon().getPackageSizeInfo(packageName, observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** the installer that the host records for a clone: none (VirtualPackageManager.getInstallerPackage) */
    public String getInstallerPackageName(String packageName) {
        return null;
    }

    /** the packages of a uid that the clone may see */
    public String[] getVisiblePackages(String[] packageNames) {
        List<String> list = new ArrayList<>();
        for (String packageName : packageNames) {
            if (!ActionFilter.isHiddenPackage(packageName)) {
                list.add(packageName);
            }
        }
        return list.toArray(new String[0]);
    }

    /** an independent clone runs from its copy in the virtual space */
    public void redirectSourceDirs(ApplicationInfo info) {
        CPackageLite cpl = getPackageLite(info.packageName);
        if (cpl != null && cpl.independent) {
            info.sourceDir = info.publicSourceDir = AccountFiles.getApkFile(info.packageName).getAbsolutePath();
            info.nativeLibraryDir = AccountFiles.getNativeLibDir(info.packageName).getAbsolutePath();
        }
    }

    public void fillApplicationInfos(List<ApplicationInfo> infos) {
        for (ApplicationInfo info : infos) {
            CPackageLite cpl = getPackageLite(info.packageName);
            if (cpl != null) {
                AppInfoPatcher.fixApplicationInfo(info, cpl);
            }
        }
    }

    public void fillComponentInfos(ComponentInfo... infos) {
        for (ComponentInfo info : infos) {
            ComponentEnabler.applyComponentState(getPackageLite(info.packageName), info);
        }
    }

    public void fillProviderInfos(List<ProviderInfo> infos) {
        fillComponentInfos(infos.toArray(new ComponentInfo[0]));
    }

    public void fillResolveInfos(List<ResolveInfo> infos) {
        for (ResolveInfo info : infos) {
            ComponentInfo componentInfo = info.activityInfo != null ? info.activityInfo
                    : info.serviceInfo != null ? info.serviceInfo : info.providerInfo;
            if (componentInfo != null) {
                fillComponentInfos(componentInfo);
            }
        }
    }

    public void fillPackageInfoArray(PackageInfo... infos) {
        for (PackageInfo info : infos) {
            CPackageLite cpl = getPackageLite(info.packageName);
            if (cpl != null) {
                fillPackageInfo(info, cpl);
            }
        }
    }

    public void fillPackageInfoCollection(List<PackageInfo> infos) {
        fillPackageInfoArray(infos.toArray(new PackageInfo[0]));
    }

    public static void fillPackageInfo(PackageInfo info, CPackageLite cpl) {
        if (info.applicationInfo != null) {
            AppInfoPatcher.fixApplicationInfo(info.applicationInfo, cpl);
        }
        ComponentEnabler.applyComponentStates(cpl, info.activities);
        ComponentEnabler.applyComponentStates(cpl, info.receivers);
        ComponentEnabler.applyComponentStates(cpl, info.services);
        ComponentEnabler.applyComponentStates(cpl, info.providers);
    }

    public static void filterHiddenPackages(List<PackageInfo> infos) {
        Iterator<PackageInfo> iterator = infos.iterator();
        while (iterator.hasNext()) {
            if (ActionFilter.isHiddenPackage(iterator.next().packageName)) {
                iterator.remove();
            }
        }
    }

    /** the activity that an alias stands for */
    public static ActivityInfo resolveActivityInfo(Context context, Intent intent, ActivityInfo info) {
        if (info.targetActivity == null) {
            return info;
        }
        ComponentName target = new ComponentName(info.packageName, info.targetActivity);
        if (intent.getComponent() != null) {
            intent.setComponent(target);
        }
        try {
            return context.getPackageManager().getActivityInfo(target, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return info;
        }
    }

    public static void resolveResolveInfo(Context context, Intent intent, ResolveInfo info) {
        info.activityInfo = resolveActivityInfo(context, intent, info.activityInfo);
    }
}
