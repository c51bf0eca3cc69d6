package com.py.chaos.parcel;

import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;

import com.py.chaos.host.pm.PackageParserBase;
import com.py.chaos.util.AbiUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the host record (CPackageLite) of a plugin package being installed or replaced.
 */
public final class CPackage {

    private CPackage() {
    }

    /**
     * @param old     the record of the package being replaced, or null for a new install
     *                (its install time, stopped flag and runtime component states are kept)
     * @param parser  the parsed apk, components collected (may be null)
     * @param appInfo the package's ApplicationInfo as installed
     */
    public static CPackageLite merge(CPackageLite old, PackageParserBase parser, ApplicationInfo appInfo) {
        CPackageLite p = old != null ? new CPackageLite(old) : new CPackageLite();
        String name = parser != null ? parser.getPackageName() : null;
        p.packageName = name != null ? name : appInfo.packageName;
        p.is64Bit = AbiUtils.is64BitApp(appInfo);
        if (parser != null) {
            // components declared android:enabled="false" in the new apk's manifest
            Set<String> disabled = new HashSet<>();
            addDisabled(disabled, parser.getActivityInfos());
            addDisabled(disabled, parser.getServiceInfos());
            addDisabled(disabled, parser.getProviderInfos());
            addDisabled(disabled, parser.getReceiverActivityInfos());
            p.disabledComponents = disabled;
        }
        return p;
    }

    private static void addDisabled(Set<String> out, List<? extends ComponentInfo> infos) {
        if (infos == null) {
            return;
        }
        for (ComponentInfo info : infos) {
            if (info != null && !info.enabled) {
                out.add(info.name);
            }
        }
    }
}
