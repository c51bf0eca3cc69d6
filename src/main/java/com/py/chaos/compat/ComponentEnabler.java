/*
 * Sets each component's enabled flag from the per-package state held in a CPackageLite, then
 * passes the component's ApplicationInfo on to AppInfoPatcher. A null package leaves components
 * untouched.
 */
package com.py.chaos.compat;

import android.content.pm.ComponentInfo;

import com.py.chaos.parcel.CPackageLite;

public class ComponentEnabler {
    public static void applyComponentState(CPackageLite packageLite, ComponentInfo componentInfo) {
        if (packageLite != null) {
            // An entry in componentStates, whether true or false, wins. Only when there is no
            // entry does disabledComponents decide, so a name found in neither collection is
            // enabled.
            Boolean configured = packageLite.componentStates.get(componentInfo.name);
            if (configured != null) {
                componentInfo.enabled = configured;
            } else {
                componentInfo.enabled = !packageLite.disabledComponents.contains(componentInfo.name);
            }
            AppInfoPatcher.fixApplicationInfo(componentInfo.applicationInfo, packageLite);
        }
    }

    public static void applyComponentStates(CPackageLite packageLite, ComponentInfo... componentInfos) {
        if (packageLite != null && componentInfos != null) {
            for (ComponentInfo componentInfo : componentInfos) {
                applyComponentState(packageLite, componentInfo);
            }
        }
    }
}
