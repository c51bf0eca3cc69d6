/*
 * Holds fixed sets of package names and intent actions, filled once in the static initializer, and
 * answers membership questions against them. installGmsPlugins asks CPackageManagerService to
 * installPlug com.google.android.gms when isPlug reports it absent. It then reads the meta-data of
 * CRuntime.PLUGIN_PACKAGE to decide on com.google.android.play.games. The sets are public,
 * non-final and mutable, so additions made elsewhere change every later lookup.
 */
package com.py.chaos.compat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.os.CRuntime;

import java.util.HashSet;
import java.util.Set;

public class GmsPackages {
    /**
     * Checked by isStoreOrGmsPackage together with gmsPackages; an entry in either set is enough.
     */
    public static Set<String> storePackages = new HashSet<>();
    public static Set<String> gmsPackages = new HashSet<>();
    public static Set<String> c2dmActions = new HashSet<>();
    public static Set<String> pluginHostPackages = new HashSet<>();

    static {
        storePackages.add("com.android.vending");
        storePackages.add("com.google.android.play.games");
        storePackages.add("com.google.android.wearable.app");
        storePackages.add("com.google.android.wearable.app.cn");
        storePackages.add("org.telegram.messenger");

        gmsPackages.add("com.google.android.gsf");
        gmsPackages.add("com.google.android.gms");
        gmsPackages.add("com.google.android.gsf.login");
        gmsPackages.add("com.google.android.instantapps.supervisor");
        gmsPackages.add("com.google.android.backuptransport");
        gmsPackages.add("com.google.android.backup");
        gmsPackages.add("com.google.android.configupdater");
        gmsPackages.add("com.google.android.syncadapters.contacts");
        gmsPackages.add("com.google.android.feedback");
        gmsPackages.add("com.google.android.onetimeinitializer");
        gmsPackages.add("com.google.android.partnersetup");
        gmsPackages.add("com.google.android.setupwizard");
        gmsPackages.add("com.google.android.syncadapters.calendar");
        // Evaluated once when the class loads, so this extra entry depends on the CRuntime.SDK_INT
        // value at that moment.
        if (SdkChecks.isAndroid8OrLater()) {
            gmsPackages.add("com.google.android.gms.policy_sidecar_o");
        }
        c2dmActions.add("com.google.android.c2dm.intent.RECEIVE");

        pluginHostPackages.add("com.google.android.gms");
        pluginHostPackages.add("com.android.vending");
        pluginHostPackages.add("com.facebook.katana");
        pluginHostPackages.add("com.instagram.android");
        pluginHostPackages.add("com.google.android.gm");
    }

    public static boolean isPluginHostPackage(String packageName) {
        return pluginHostPackages.contains(packageName);
    }

    public static boolean isGmsReceiverIntent(Intent intent) {
        // HashSet.contains accepts null, so an intent with no action gives false; the intent
        // itself must not be null.
        return c2dmActions.contains(intent.getAction());
    }

    public static boolean isStoreOrGmsPackage(String packageName) {
        return packageName != null && (storePackages.contains(packageName) || gmsPackages.contains(packageName));
    }

    public static void installGmsPlugins(CPackageManagerService service) {
        try {
            // The gms package is handled first, and regardless of the meta-data check below.
            if (!service.isPlug("com.google.android.gms")) {
                service.installPlug("com.google.android.gms");
            }
            // This inner catch covers only the lookup of CRuntime.PLUGIN_PACKAGE, so a missing
            // package skips Play Games but keeps the gms install above.
            try {
                // Play Games is only installed when the host declares a games app id
                Bundle metaData = CRuntime.hostContext.getPackageManager().getApplicationInfo(CRuntime.PLUGIN_PACKAGE, PackageManager.GET_META_DATA).metaData;
                if (metaData != null && metaData.containsKey("com.google.android.gms.games.APP_ID") && !service.isPlug("com.google.android.play.games")) {
                    service.installPlug("com.google.android.play.games");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
