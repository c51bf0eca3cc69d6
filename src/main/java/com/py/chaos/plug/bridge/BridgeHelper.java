/*
 * Builds the wrapper intents that route an activity launch through the bridge stub activities. It
 * also lists installed clone packages hosting a given plugin, and classifies target activities
 * against fixed name sets filled by the static initializer. createBridgeIntent targets
 * StubBridgePrepareActivity in the current host, while createReBridgeIntent targets
 * StubBridgeActivity in a given package and marks the bundle as a re-bridge. Both pack the
 * original intent, options and request code into one Bundle under "chaos.bridge", and the stub
 * activities unpack it with the same keys.
 */
package com.py.chaos.plug.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.manager.PlugManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BridgeHelper {
    /**
     * Package names whose main launcher activity counts as a login entry; isLoginLauncher reads
     * this set.
     */
    private static Set<String> loginPackages = new HashSet<>();
    /**
     * Entries are "package/class" strings, compared exactly with the target activity's component
     * in isAuthActivity.
     */
    private static Set<String> authActivities = new HashSet<>();
    /**
     * Uses the same "package/class" format as authActivities.
     */
    private static Set<String> payActivities = new HashSet<>();
    /**
     * Entries are class names, some with their package prefix removed so that they start with a
     * dot. isRelayActivity compares them after deleting the package name from the activity name.
     */
    private static Set<String> relayActivities = new HashSet<>();

    /**
     * requestCode must not be null, because it is unboxed with intValue. targetInfo becomes the
     * componentName that StubBridgePrepareActivity needs before it will show its chooser.
     */
    public static Intent createBridgeIntent(Intent intent, Integer requestCode, Bundle options, ActivityInfo targetInfo, IBinder token) {
        Intent wrapIntent = new Intent();
        wrapIntent.setClassName(CRuntime.hostPkgName, StubBridgePrepareActivity.class.getCanonicalName());

        Bundle bridgeBundle = new Bundle();

        bridgeBundle.putParcelable("chaos.bridge.intent", intent);
        bridgeBundle.putParcelable("chaos.bridge.options", options);
        bridgeBundle.putParcelable("chaos.bridge.componentName", new ComponentName(targetInfo.packageName, targetInfo.name));
        bridgeBundle.putInt("chaos.bridge.requestCode", requestCode.intValue());
        bridgeBundle.putString("chaos.bridge.hostPkg", CRuntime.hostPkgName);
        // If the token maps to a recorded plugin launch, that activity's package and class become
        // the caller identity. StubBridgeActivity later passes them to createStubBridge.
        PlugManager.ActivityLaunchInfo activityLaunchInfo = PlugManager.getInstance().getLaunchInfo(token);
        if(activityLaunchInfo != null && activityLaunchInfo.activityInfo != null) {
            bridgeBundle.putString("chaos.bridge.plugPkg", activityLaunchInfo.activityInfo.packageName);
            bridgeBundle.putString("chaos.bridge.plugClass", activityLaunchInfo.activityInfo.name);
        }else {
            // Without a launch record, the current plugin package is used and the class is left
            // empty.
            bridgeBundle.putString("chaos.bridge.plugPkg", CRuntime.plugPkgName);
            bridgeBundle.putString("chaos.bridge.plugClass", "");
        }
        wrapIntent.putExtra("chaos.bridge", bridgeBundle);
        return wrapIntent;
    }

    /**
     * Unlike createBridgeIntent, this carries no componentName or plugClass, and it targets a
     * class in hostPkg. The hostPkg entry in the bundle still records this process's own host, and
     * isReBridge=1 marks the second hop.
     */
    public static Intent createReBridgeIntent(Intent intent, Integer requestCode, Bundle options, String hostPkg) {
        Intent wrapIntent = new Intent();
        wrapIntent.setClassName(hostPkg, StubBridgeActivity.class.getName());

        Bundle bridgeBundle = new Bundle();

        bridgeBundle.putParcelable("chaos.bridge.intent", intent);
        bridgeBundle.putParcelable("chaos.bridge.options", options);
        bridgeBundle.putInt("chaos.bridge.requestCode", requestCode.intValue());
        bridgeBundle.putString("chaos.bridge.hostPkg", CRuntime.hostPkgName);
        bridgeBundle.putString("chaos.bridge.plugPkg", CRuntime.PLUGIN_PACKAGE);
        bridgeBundle.putInt("chaos.bridge.isReBridge", 1);

        wrapIntent.putExtra("chaos.bridge", bridgeBundle);
        return wrapIntent;
    }

    /**
     * Scans every installed package with meta-data. It keeps those whose name starts with "dkapp."
     * or equals one of two fixed names, and whose PLUGIN_PACKAGE meta-data equals packageName. The
     * result is an empty list when nothing matches or the package list is null.
     */
    public static List<BridgeApp> getPluginApps(String packageName) {
        List<BridgeApp> plugPkgs = new ArrayList<>();
        PackageManager pm = CRuntime.hostContext.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        if (installedPackages != null) {
            PackageInfo newPackage = null;
            for (PackageInfo packageInfo : installedPackages) {
                ApplicationInfo ai = packageInfo.applicationInfo;
                if (ai.packageName.startsWith("dkapp.") || "com.py.chaosapp".equals(ai.packageName) || "com.py.chaosapp_test".equals(ai.packageName)) {
                    if (ai.metaData != null && packageName.equals(ai.metaData.getString("PLUGIN_PACKAGE", ""))) {
                        // Tracks the earliest-installed match; when install times tie, the first
                        // one seen is kept.
                        if (newPackage == null || newPackage.firstInstallTime > packageInfo.firstInstallTime) {
                            newPackage = packageInfo;
                        }
                        int coreVersion = ai.metaData.getInt("CORE_VERSION", 0);
                        BridgeApp app = new BridgeApp();
                        app.setLabel(ai.loadLabel(pm).toString());
                        app.setPackageName(ai.packageName);
                        app.setPlugPkg(packageName);
                        app.setFirstInstallTime(packageInfo.firstInstallTime);
                        // For example, a CORE_VERSION of 350 gives needUpgrade 0. A value of 310,
                        // or missing meta-data (read as 0), gives 1.
                        if (coreVersion >= 320) {
                            app.setNeedUpgrade(0);
                        } else {
                            app.setNeedUpgrade(1);
                        }

                        plugPkgs.add(app);
                    }
                }
            }

            // With a single match, vipRequired stays 0 and nothing is sorted. When this branch
            // runs, at least one match has set newPackage.
            if (plugPkgs.size() > 1) {
                for (BridgeApp app : plugPkgs) {
                    // For example, clones installed at times 100, 50 and 200: only the one at 50
                    // gets vipRequired 0, and the other two get 1.
                    if (app.getPackageName().equals(newPackage.packageName)) {
                        app.setVipRequired(0);
                    } else {
                        app.setVipRequired(1);
                    }
                }

                // Sorts by ascending first-install time, so the vipRequired 0 entry comes first
                // unless install times tie.
                Collections.sort(plugPkgs, new Comparator<BridgeApp>() {
                    @Override
                    public int compare(BridgeApp o1, BridgeApp o2) {
                        if (o1.getFirstInstallTime() < o2.getFirstInstallTime())
                            return -1;
                        else
                            return 1;
                    }
                });
            }

        }

        return plugPkgs;
    }


    static {
        loginPackages.add("com.tencent.mm");
        loginPackages.add("com.tencent.mobileqq");

        authActivities.add("com.tencent.mm/com.tencent.mm.plugin.base.stub.WXEntryActivity");
        authActivities.add("com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity");
        authActivities.add("com.tencent.mobileqq/com.tencent.open.agent.AgentActivity");
        authActivities.add("com.facebook.katana/com.facebook.katana.ProxyAuth");
        authActivities.add("com.twitter.android/com.twitter.android.SingleSignOnActivity");
        authActivities.add("com.vkontakte.android/com.vkontakte.android.SDKAuthActivity");
        authActivities.add("com.snapchat.android/com.snap.mushroom.MainActivity");
        authActivities.add("com.ss.android.ugc.trill/com.ss.android.ugc.trill.openauthorize.AwemeAuthorizedActivity");
        authActivities.add("jp.naver.line.android/jp.naver.line.android.IdentityRequiredSchemeServiceActivity");

        payActivities.add("com.tencent.mm/com.tencent.mm.plugin.base.stub.WXPayEntryActivity");

        relayActivities.add(".wxapi.WXEntryActivity");
        relayActivities.add("com.tencent.tauth.AuthActivity");
        relayActivities.add("com.snapchat.kit.sdk.SnapKitActivity");
        relayActivities.add(".tiktokapi.TikTokEntryActivity");
        relayActivities.add("com.linecorp.linesdk.auth.internal.LineAuthenticationCallbackActivity");
    }

    /**
     * Returns true only for an ACTION_MAIN intent (compared ignoring case) that has
     * CATEGORY_LAUNCHER and whose package is in loginPackages. A null intent or null categories
     * gives false.
     */
    public static boolean isLoginLauncher(Intent intent, String packageName) {
        if (intent != null ) {
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                return loginPackages.contains(packageName);
            }
        }

        return false;
    }
    /**
     * Checks for an exact component match first, then falls back to the launcher-login test. A
     * null activityInfo gives false.
     */
    public static boolean isAuthActivity(Intent intent, ActivityInfo activityInfo) {
        boolean authorized = false;
        if (activityInfo != null) {
            String component = activityInfo.packageName + "/" + activityInfo.name;
                authorized = authActivities.contains(component);
                if(!authorized) {
                    authorized = isLoginLauncher(intent, activityInfo.packageName);
                }
        }
        return authorized;
    }

    /**
     * For example, the name "com.example.app.wxapi.WXEntryActivity" in package "com.example.app"
     * becomes ".wxapi.WXEntryActivity", which is in the set. Names that do not contain the package
     * stay whole, which is why some entries are full class names. replace removes every occurrence
     * of the package, not only a leading one.
     */
    public static boolean isRelayActivity(ActivityInfo targetInfo) {
        boolean relayed = false;
        if (targetInfo != null) {
            String name = targetInfo.name;
            name = name.replace(targetInfo.packageName, "");
            relayed = relayActivities.contains(name);
        }

        return relayed;
    }
}
