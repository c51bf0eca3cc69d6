/*
 * Keeps an in-memory registry of packages installed into the virtual apps area and answers
 * package-manager style queries about them. The constructor scans the apps root, parses each APK
 * through PackageParserBase.create and stores the result by package name in packageMap; queries
 * look packages up there, and many take a set of package names that limits which entries they see.
 * Info objects are regenerated from the stored parser objects with the caller's flags on each
 * request. Service queries are merged with the host PackageManager's answers, and intent queries
 * that scan several packages are ordered by ResolveInfoComparator.
 */
package com.py.chaos.host.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.util.FileRedirector;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VirtualPackageManager {
    /**
     * Parsed packages keyed by package name, which at startup is the name of the package's
     * directory under the apps root. Lookups synchronize on this map object; Java monitors are
     * reentrant, so a locked method can call another locked method below without blocking.
     */
    private Map<String, PackageParserBase> packageMap = new HashMap<>();

    /**
     * Taken from CRuntime.hostContext while the instance is built, so that context must already be
     * set; loadPackage relies on it too.
     */
    PackageManager hostPackageManager = CRuntime.hostContext.getPackageManager();

    /**
     * Packages on disk are parsed before the constructor returns, so queries made right after
     * construction already see them.
     */
    public VirtualPackageManager() {
        loadInstalledPackages();
    }

    /**
     * Scans the "0" subdirectory of the apps root, treating each subdirectory name as a package
     * name and loading the APK that AccountFiles.getApkFile maps it to. Plain files, directories
     * whose APK does not exist and the directory named .chaosTempInstall are skipped; a root that
     * is not a directory leaves the map empty.
     */
    private void loadInstalledPackages() {
        File appRoot = new File(AccountFiles.getAppsRoot(), "0");
        // 赋予权限
        FileRedirector.chmodPath(appRoot.getAbsolutePath(), 505);
        if (appRoot.isDirectory()) {
            File[] apks = appRoot.listFiles();
            // listFiles returns null when the directory cannot be read; that and an empty
            // directory both load nothing.
            if (apks != null && apks.length > 0) {
                // The whole scan holds the map lock, so locked queries wait until it has finished.
                synchronized (packageMap) {
                    for (File apkDir : apks) {
                        if (apkDir.isDirectory()) {
                            FileRedirector.chmodPath(apkDir.getAbsolutePath(), 505);
                            String packageName = apkDir.getName();
                            File file = AccountFiles.getApkFile(packageName);
                            if (file.exists() && !TextUtils.equals(".chaosTempInstall", packageName)) {
                                FileRedirector.chmodPath(file.getAbsolutePath(), 420);
                                // loadPackage catches its own exceptions, so one APK that fails to
                                // parse does not stop the scan of the rest.
                                loadPackage(packageName, file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse flags start at 1 and become 3 (the 2 bit added) only when the stored signature file
     * yields at least one signature; a missing, empty or unreadable file keeps 1. Any exception is
     * printed and FileRedirector.removeDir is called on apkPath.
     */
    private void loadPackage(String packageName, String apkPath) {
        try {
            File signatureFile = AccountFiles.getSignatureFile(packageName);
            Signature[] signatures = null;
            int parseFlags = 1;
            if (signatureFile.exists()) {
                signatures = this.readSignatures(signatureFile);
                if (signatures != null && signatures.length > 0) {
                    parseFlags = 3;
                }
            }

            PackageParserBase pkg = PackageParserBase.create(CRuntime.hostContext, apkPath, parseFlags);
            // Stored signatures, even an empty array, are applied whenever the parser object
            // exists; without one they are dropped.
            if (pkg.getParserObj() != null && signatures != null) {
                pkg.setSignatures(signatures);
            }

            // The entry is stored before the calls below run, so an exception thrown by them
            // leaves it in the map.
            this.packageMap.put(packageName, pkg);
            // Their results are discarded; an exception they throw lands in the handler below.
            this.getApplicationInfo(packageName, 0);
            pkg.getPackageName();
            pkg.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
            FileRedirector.removeDir(apkPath);
        }
    }

    // File layout: one count byte, then for each signature a length byte followed by its bytes.
    private Signature[] readSignatures(File file) {
        // Returns null on any read or format failure, which loadPackage treats like having no
        // signatures.
        FileInputStream stream = null;
        Signature[] signatures;
        try {
            stream = new FileInputStream(file);
            // read gives 0 to 255, or -1 at end of file; an empty file makes new Signature[-1]
            // throw, so the method returns null. A count of 0 returns an empty array.
            int count = stream.read();
            signatures = new Signature[count];

            for (int i = 0; i < count; ++i) {
                // Lengths are single bytes, so each signature holds at most 255 bytes. Example:
                // bytes 2, 3, a, b, c, 1, d decode to two signatures of three and one bytes.
                int length = stream.read();
                byte[] bytes = new byte[length];
                stream.read(bytes);
                signatures[i] = new Signature(bytes);
            }

            return signatures;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether the loop finished or threw.
            FileRedirector.closeQuietly(stream);
        }

        return null;
    }

    /**
     * Merges virtual service matches into the host list in place: host entries from any package
     * that also has a virtual match are removed, then every virtual match is appended after the
     * surviving host ones. Example: host results from A and B plus a virtual match in B leave A's
     * host entry followed by B's virtual one. With no virtual match the host list is untouched;
     * hostResults must support remove and addAll.
     */
    private void mergeServiceResults(List<ResolveInfo> hostResults, Intent intent, int flags, Set<String> packageNames) {
        // resolvedType is passed as null; queryServices returns an empty list when packageNames is
        // null or empty.
        List virtualResults = this.queryServices(intent, null, flags, packageNames);
        if (virtualResults != null && virtualResults.size() > 0) {
            HashSet virtualPackages = new HashSet();
            Iterator iterator = virtualResults.iterator();

            while (iterator.hasNext()) {
                ResolveInfo info = (ResolveInfo) iterator.next();
                virtualPackages.add(info.serviceInfo.packageName);
            }

            iterator = hostResults.iterator();

            while (iterator.hasNext()) {
                ResolveInfo info = (ResolveInfo) iterator.next();
                if (virtualPackages.contains(info.serviceInfo.packageName)) {
                    iterator.remove();
                }
            }

            hostResults.addAll(virtualResults);
        }

    }

    /**
     * Collects every declared permission whose group equals group across the loaded packages named
     * in the set; names not in the map are skipped. TextUtils.equals treats two nulls as equal, so
     * a null group returns permissions declared without a group. packageNames must not be null.
     */
    public List<PermissionInfo> getPermissionsInGroup(Set<String> packageNames, String group) {
        ArrayList result = new ArrayList();
        synchronized (this.packageMap) {
            Iterator nameIterator = packageNames.iterator();

            // The labeled outer loop lets the inner break leave both loops once the names run out;
            // each inner pass handles one name.
            scan:
            while (true) {
                while (true) {
                    if (!nameIterator.hasNext()) {
                        break scan;
                    }

                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        Iterator permissionIterator = pkg.getPermissions().values().iterator();

                        while (permissionIterator.hasNext()) {
                            PermissionInfo info = (PermissionInfo) permissionIterator.next();
                            if (TextUtils.equals(info.group, group)) {
                                result.add(info);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first provider whose authority matches, checking packages in the set's iteration
     * order, so when two packages claim one authority the winner depends on that order. The match
     * is regenerated from its parser object with the caller's flags; a null or empty set, or no
     * match, gives null.
     */
    public ProviderInfo resolveContentProvider(String authority, int flags, Set<String> packageNames) {
        if (packageNames != null && packageNames.size() > 0) {
            synchronized (this.packageMap) {
                Iterator nameIterator = packageNames.iterator();

                while (true) {
                    while (true) {
                        if (!nameIterator.hasNext()) {
                            return null;
                        }

                        String name = (String) nameIterator.next();
                        PackageParserBase pkg = this.packageMap.get(name);
                        if (pkg != null) {
                            Iterator providerIterator = pkg.getProviderInfos().iterator();

                            while (providerIterator.hasNext()) {
                                ProviderInfo info = (ProviderInfo) providerIterator.next();
                                if (TextUtils.equals(info.authority, authority)) {
                                    return pkg.generateProviderInfo(pkg.getProviderObject(new ComponentName(info.packageName, info.name)), flags);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * True when the package declares the permission or lists it as requested; whether it was
     * granted is not looked at. A package not in the map gives false.
     */
    public boolean hasPermission(String permission, String packageName) {
        PackageParserBase pkg = this.packageMap.get(packageName);
        if (pkg == null) {
            return false;
        } else {
            boolean requested = false;
            boolean declared = false;
            Map permissions = pkg.getPermissions();
            if (permissions != null) {
                declared = permissions.containsKey(permission);
            }

            List requestedPermissions = pkg.getRequestedPermissions();
            if (requestedPermissions != null) {
                requested = requestedPermissions.contains(permission);
            }

            return declared || requested;
        }
    }

    /**
     * If the package is not loaded, the host's installed copy at its publicSourceDir is parsed and
     * added to packageMap, so later queries also see it. A package the host does not know makes
     * getApplicationInfo throw, the catch ignores it, and the check below returns false.
     */
    public boolean isPermissionDeclared(String permission, String packageName) {
        PackageParserBase pkg = this.packageMap.get(packageName);
        if (pkg == null) {
            try {
                ApplicationInfo info = CRuntime.hostContext.getPackageManager().getApplicationInfo(packageName, 0);
                this.loadPackage(packageName, info.publicSourceDir);
            } catch (Exception e) {
                // not installed on the host; fall through to the check below
            }
        }

        return this.hasPermission(permission, packageName);
    }

    /**
     * Builds a new ActivityInfo on each call using flags; null when the package is not loaded or
     * getActivityObject finds no such component.
     */
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        synchronized (this.packageMap) {
            PackageParserBase pkg = this.packageMap.get(component.getPackageName());
            if (pkg == null) {
                return null;
            } else {
                Object activity = pkg.getActivityObject(component);
                return activity == null ? null : pkg.generateActivityInfo(activity, flags);
            }
        }
    }

    /**
     * Delegates with flags to the parsed package; null for a package not in the map.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        synchronized (this.packageMap) {
            PackageParserBase pkg = this.packageMap.get(packageName);
            if (pkg == null) {
                return null;
            } else {
                return pkg.getApplicationInfo(flags);
            }
        }
    }

    /**
     * Same lookup as getApplicationInfo, returning the package's PackageInfo for flags.
     */
    public PackageInfo getPackageInfo(String packageName, int flags) {
        synchronized (this.packageMap) {
            PackageParserBase pkg = this.packageMap.get(packageName);
            if (pkg == null) {
                return null;
            } else {
                return pkg.getPackageInfo(flags);
            }
        }
    }

    /**
     * Provider version of getActivityInfo: null for an unknown package or component, otherwise a
     * freshly generated ProviderInfo.
     */
    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        synchronized (this.packageMap) {
            PackageParserBase pkg = this.packageMap.get(component.getPackageName());
            if (pkg == null) {
                return null;
            } else {
                Object provider = pkg.getProviderObject(component);
                return provider == null ? null : pkg.generateProviderInfo(provider, flags);
            }
        }
    }

    /**
     * Receivers come back as ActivityInfo, generated fresh with flags; null when the package or
     * component is unknown.
     */
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        synchronized (this.packageMap) {
            PackageParserBase pkg = this.packageMap.get(component.getPackageName());
            if (pkg == null) {
                return null;
            } else {
                Object receiver = pkg.getReceiverObject(component);
                return receiver == null ? null : pkg.generateReceiverInfo(receiver, flags);
            }
        }
    }

    /**
     * Unlike the sibling lookups, an exception while finding or generating the info is printed and
     * turned into null.
     */
    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        try {
            synchronized (this.packageMap) {
                PackageParserBase pkg = this.packageMap.get(component.getPackageName());
                if (pkg == null) {
                    return null;
                } else {
                    Object service = pkg.getServiceObject(component);
                    return service == null ? null : pkg.generateServiceInfo(service, flags);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends every permission group of each loaded package in the set, so a group declared by two
     * packages appears twice. The outer while runs once and only gives the method its single
     * return.
     */
    public List<PermissionGroupInfo> getPermissionGroups(Set<String> packageNames) {
        ArrayList result = new ArrayList();
        synchronized (this.packageMap) {
            Iterator nameIterator = packageNames.iterator();

            while (true) {
                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        result.addAll(pkg.getPermissionGroups().values());
                    }
                }

                return result;
            }
        }
    }

    /**
     * Returns the declaration from the first loaded package, in set iteration order, that declares
     * permission; the do-while skips names not in the map and packages without it, and null means
     * none matched.
     */
    public PermissionInfo getPermissionInfo(Set<String> packageNames, String permission) {
        synchronized (this.packageMap) {
            Iterator nameIterator = packageNames.iterator();

            PackageParserBase pkg;
            do {
                if (!nameIterator.hasNext()) {
                    return null;
                }

                String name = (String) nameIterator.next();
                pkg = this.packageMap.get(name);
            } while (pkg == null || !pkg.getPermissions().containsKey(permission));

            return pkg.getPermissions().get(permission);
        }
    }

    /**
     * One ApplicationInfo per loaded package in the set, in iteration order; names not loaded are
     * skipped, and a null or empty set gives an empty list rather than null.
     */
    public List<ApplicationInfo> getApplicationInfos(int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            synchronized (this.packageMap) {
                Iterator nameIterator = packageNames.iterator();

                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        result.add(pkg.getApplicationInfo(flags));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same walk as getApplicationInfos, producing a PackageInfo per loaded package.
     */
    public List<PackageInfo> getPackageInfos(int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            synchronized (this.packageMap) {
                Iterator nameIterator = packageNames.iterator();

                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        result.add(pkg.getPackageInfo(flags));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Selects packages whose own declared permissions contain any of the given ones; requested
     * permissions are not checked. The break adds each package at most once, e.g. a package
     * declaring both X and Y in a query for X and Y yields one entry. An empty permissions array
     * returns an empty list.
     */
    public List<PackageInfo> getPackagesHoldingPermissions(Set<String> packageNames, String[] permissions, int flags) {
        ArrayList result = new ArrayList();
        synchronized (this.packageMap) {
            Iterator nameIterator = packageNames.iterator();

            while (true) {
                while (true) {
                    if (!nameIterator.hasNext()) {
                        return result;
                    }

                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        Map declared = pkg.getPermissions();
                        int count = permissions.length;

                        for (int i = 0; i < count; ++i) {
                            String permission = permissions[i];
                            if (declared.containsKey(permission)) {
                                result.add(pkg.getPackageInfo(flags));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same search as getPermissionInfo, run over each package's permission groups.
     */
    public PermissionGroupInfo getPermissionGroupInfo(Set<String> packageNames, String group) {
        synchronized (this.packageMap) {
            Iterator nameIterator = packageNames.iterator();

            PackageParserBase pkg;
            do {
                if (!nameIterator.hasNext()) {
                    return null;
                }

                String name = (String) nameIterator.next();
                pkg = this.packageMap.get(name);
            } while (pkg == null || !pkg.getPermissionGroups().containsKey(group));

            return pkg.getPermissionGroups().get(group);
        }
    }

    /**
     * True only when the loaded package reports status 2; an unknown package or an exception gives
     * false.
     */
    public boolean isPackageReady(String packageName) {
        try {
            synchronized (this.packageMap) {
                PackageParserBase pkg = this.packageMap.get(packageName);
                if (pkg != null) {
                    return pkg.getStatus() == 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Host results come first and virtual ones are merged in after; a null host answer becomes an
     * empty list so the merge has a list to append to.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, int flags, Set<String> packageNames) {
        List result = this.hostPackageManager.queryIntentServices(intent, flags);
        if (result == null) {
            result = new ArrayList();
        }

        this.mergeServiceResults(result, intent, flags, packageNames);
        return result;
    }

    /**
     * Returns null for every package name, so callers see no installer.
     */
    public String getInstallerPackage(String packageName) {
        return null;
    }

    /**
     * Lists providers of the loaded packages in the set, keeping all of them when processName is
     * null or empty and otherwise only those whose processName is equal. Each kept entry is
     * regenerated from its parser object with flags.
     */
    public List<ProviderInfo> queryContentProviders(String processName, int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            synchronized (this.packageMap) {
                Iterator nameIterator = packageNames.iterator();

                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    PackageParserBase pkg = this.packageMap.get(name);
                    if (pkg != null) {
                        Iterator providerIterator = pkg.getProviderInfos().iterator();

                        while (providerIterator.hasNext()) {
                            ProviderInfo info = (ProviderInfo) providerIterator.next();
                            if (TextUtils.isEmpty(processName) || TextUtils.equals(processName, info.processName)) {
                                ProviderInfo provider = pkg.generateProviderInfo(pkg.getProviderObject(new ComponentName(info.packageName, info.name)), flags);
                                result.add(provider);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resolves in one of three ways. An explicit component, taken from the intent or else its
     * selector, yields at most that one activity. Otherwise a package set on the intent limits the
     * search to that package; with neither, each loaded package in the set is asked and the
     * results are sorted by resolveComparator. A null or empty set gives an empty list.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                Intent selector = intent.getSelector();
                if (selector != null) {
                    component = selector.getComponent();
                }
            }

            synchronized (this.packageMap) {
                String packageName;
                // A component whose package is outside packageNames, or not loaded, yields
                // nothing.
                if (component != null && component.getPackageName() != null) {
                    if (packageNames.contains(component.getPackageName()) && this.packageMap.get(component.getPackageName()) != null) {
                        // getActivityInfo locks the same map again, which the reentrant monitor
                        // allows.
                        ActivityInfo activityInfo = this.getActivityInfo(component, flags);
                        if (activityInfo != null) {
                            // Only activityInfo is filled; priority, match and the other fields
                            // keep ResolveInfo's defaults.
                            ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.activityInfo = activityInfo;
                            result.add(resolveInfo);
                        }
                    }
                } else {
                    packageName = intent.getPackage();
                    Iterator nameIterator;
                    String name;
                    PackageParserBase pkg;
                    if (packageName != null) {
                        if (packageNames.contains(packageName)) {
                            pkg = this.packageMap.get(packageName);
                            if (pkg != null) {
                                // resolveActivity gives one ResolveInfo or null per package, so
                                // this path adds at most one entry and needs no sort.
                                ResolveInfo resolveInfo = pkg.resolveActivity(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }
                    } else {
                        nameIterator = packageNames.iterator();

                        while (nameIterator.hasNext()) {
                            name = (String) nameIterator.next();
                            pkg = this.packageMap.get(name);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveActivity(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }

                        // Only the multi-package path sorts; the other two paths return at most
                        // one entry.
                        Collections.sort(result, resolveComparator);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Provider counterpart of queryIntentActivities: same three-way choice, with matches placed in
     * providerInfo or produced by resolveProvider.
     */
    public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                Intent selector = intent.getSelector();
                if (selector != null) {
                    component = selector.getComponent();
                }
            }

            synchronized (this.packageMap) {
                String packageName;
                if (component != null && component.getPackageName() != null) {
                    if (packageNames.contains(component.getPackageName()) && this.packageMap.get(component.getPackageName()) != null) {
                        ProviderInfo providerInfo = this.getProviderInfo(component, flags);
                        if (providerInfo != null) {
                            ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.providerInfo = providerInfo;
                            result.add(resolveInfo);
                        }
                    }
                } else {
                    packageName = intent.getPackage();
                    Iterator nameIterator;
                    String name;
                    PackageParserBase pkg;
                    if (packageName != null) {
                        if (packageNames.contains(packageName)) {
                            pkg = this.packageMap.get(packageName);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveProvider(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }
                    } else {
                        nameIterator = packageNames.iterator();

                        while (nameIterator.hasNext()) {
                            name = (String) nameIterator.next();
                            pkg = this.packageMap.get(name);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveProvider(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }

                        Collections.sort(result, resolveComparator);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Receiver counterpart: same choice of paths, results in activityInfo from getReceiverInfo or
     * from resolveReceiver.
     */
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                Intent selector = intent.getSelector();
                if (selector != null) {
                    component = selector.getComponent();
                }
            }

            synchronized (this.packageMap) {
                String packageName;
                if (component != null && component.getPackageName() != null) {
                    if (packageNames.contains(component.getPackageName()) && this.packageMap.get(component.getPackageName()) != null) {
                        ActivityInfo receiverInfo = this.getReceiverInfo(component, flags);
                        if (receiverInfo != null) {
                            ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.activityInfo = receiverInfo;
                            result.add(resolveInfo);
                        }
                    }
                } else {
                    packageName = intent.getPackage();
                    Iterator nameIterator;
                    String name;
                    PackageParserBase pkg;
                    if (packageName != null) {
                        if (packageNames.contains(packageName)) {
                            pkg = this.packageMap.get(packageName);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveReceiver(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }
                    } else {
                        nameIterator = packageNames.iterator();

                        while (nameIterator.hasNext()) {
                            name = (String) nameIterator.next();
                            pkg = this.packageMap.get(name);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveReceiver(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }

                        Collections.sort(result, resolveComparator);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Service counterpart, also called by mergeServiceResults, which reads serviceInfo.packageName
     * from each result; explicit matches fill serviceInfo.
     */
    public List<ResolveInfo> queryServices(Intent intent, String resolvedType, int flags, Set<String> packageNames) {
        ArrayList result = new ArrayList();
        if (packageNames != null && packageNames.size() > 0) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                Intent selector = intent.getSelector();
                if (selector != null) {
                    component = selector.getComponent();
                }
            }

            synchronized (this.packageMap) {
                String packageName;
                if (component != null && component.getPackageName() != null) {
                    if (packageNames.contains(component.getPackageName()) && this.packageMap.get(component.getPackageName()) != null) {
                        ServiceInfo serviceInfo = this.getServiceInfo(component, flags);
                        if (serviceInfo != null) {
                            ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.serviceInfo = serviceInfo;
                            result.add(resolveInfo);
                        }
                    }
                } else {
                    packageName = intent.getPackage();
                    Iterator nameIterator;
                    String name;
                    PackageParserBase pkg;
                    if (packageName != null) {
                        if (packageNames.contains(packageName)) {
                            pkg = this.packageMap.get(packageName);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveService(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }
                    } else {
                        nameIterator = packageNames.iterator();

                        while (nameIterator.hasNext()) {
                            name = (String) nameIterator.next();
                            pkg = this.packageMap.get(name);
                            if (pkg != null) {
                                ResolveInfo resolveInfo = pkg.resolveService(intent, flags);
                                if (resolveInfo != null) {
                                    result.add(resolveInfo);
                                }
                            }
                        }

                        Collections.sort(result, resolveComparator);
                    }
                }
            }
        }

        return result;
    }

    /**
     * One comparator with no fields is shared by every sort above.
     */
    private static final Comparator<ResolveInfo> resolveComparator = new ResolveInfoComparator();

    /**
     * Orders results best first: higher priority, then higher preferredOrder, then default
     * entries, then higher match. Example: priorities 10 and 0 put the 10 first whatever the other
     * fields hold; entries equal in all four compare as 0, and Collections.sort is stable, so they
     * keep the order in which they were added.
     */
    static class ResolveInfoComparator implements Comparator<ResolveInfo> {
        ResolveInfoComparator() {
        }

        @Override
        public int compare(ResolveInfo first, ResolveInfo second) {
            if (first.priority != second.priority) {
                return first.priority > second.priority ? -1 : 1;
            } else if (first.preferredOrder != second.preferredOrder) {
                return first.preferredOrder > second.preferredOrder ? -1 : 1;
            } else if (first.isDefault != second.isDefault) {
                // An entry with isDefault true sorts ahead of one with false.
                return first.isDefault ? -1 : 1;
            } else if (first.match != second.match) {
                return first.match > second.match ? -1 : 1;
            } else {
                return 0;
            }
        }
    }
}
