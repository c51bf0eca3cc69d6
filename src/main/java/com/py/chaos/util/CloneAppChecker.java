/*
 * Decides whether this host is the primary clone for a plugin package. Among installed non-system
 * host apps that declare the same plugin in their PLUGIN_PACKAGE meta-data, the one installed
 * first is primary. Returns true when the given host is not that package, and also whenever the
 * lookup fails.
 */
package com.py.chaos.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class CloneAppChecker {
    public static boolean isNotPrimaryClone(Context context, String hostPackage, String pluginPackage) {
        try {
            String primaryHostPackage = "Clone App Pro";
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pkgInfos = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            long firstInstallTime = -1;
            for (int i = 0; i < pkgInfos.size(); i++) {
                PackageInfo p = pkgInfos.get(i);
                // Bit 1 is ApplicationInfo.FLAG_SYSTEM, so system apps are skipped.
                if ((p.applicationInfo.flags & 1) == 0) {
                    if (p.packageName.startsWith("dkapp") || "com.py.chaosapp".equals(p.packageName)) {
                        try {
                            // A package without meta-data throws here, and the inner catch skips
                            // just that package.
                            String chaosPackage = p.applicationInfo.metaData.getString("PLUGIN_PACKAGE", "");
                            if (StringUtils.isNotEmpty(chaosPackage)) {
                                if (chaosPackage.equals(pluginPackage)) {
                                    // Keeps the earliest first-install time. With equal times the
                                    // package seen first stays primary, because the comparison is
                                    // strict.
                                    if (firstInstallTime == -1 || firstInstallTime > p.firstInstallTime) {
                                         firstInstallTime = p.firstInstallTime;
                                         primaryHostPackage = p.packageName;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // If no candidate matched, hostPackage is compared against the initial string value,
            // so an ordinary host package gets true.
            return !hostPackage.equals(primaryHostPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
