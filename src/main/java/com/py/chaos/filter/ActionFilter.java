/*
 * Keeps static allow tables and block rules that decide which outside packages, intent actions,
 * components, provider authorities and account types a cloned app may see or reach. The static
 * initializer fills the tables once at class load, and the public allow methods can add entries
 * later. Most queries key their tables on the running clone's package from
 * PlugClient.getPlugPkg(). Each block check consults one or more allow checks first, and an
 * allowed item is not blocked. Otherwise the host's own packages, stub actions and stub
 * authorities are blocked. Packages named as a key or value in the action, component or per-clone
 * tables are also blocked unless an allow entry covers them.
 */
package com.py.chaos.filter;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.py.chaos.compat.GmsPackages;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.PlugClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActionFilter {
    /**
     * Keyed by clone package. The value holds the outside packages that this clone may reach.
     */
    static Map<String, Set<String>> pluginPackageMap;
    /**
     * Packages allowed for every clone, matched by exact string.
     */
    private static Set<String> allowedPackages = new HashSet<>();
    /**
     * Read in isAllowedPackage with the current clone's package as key, so the first argument of
     * allowPackagesFor names a clone.
     */
    private static Map<String, Set<String>> packageAllowMap = new HashMap<>();
    private static Set<String> allowedActions;
    /**
     * Keyed by the target package. The value holds the actions a clone may send to that package.
     */
    private static Map<String, Set<String>> actionAllowMap;

    /**
     * Keyed by the component's package. The value holds the allowed class names.
     */
    private static Map<String, Set<String>> componentAllowMap;

    private static Set<String> extraAllowed;
    private static Set<String> exemptPackages;
    private static Map<String, Integer> thresholds;
    static {
        allowPackagesFor("com.xiaomi.gamecenter.sdk.service", "com.xiaomi");
        allowPackagesFor("com.meizu.gamecenter.service", "com.meizu.account");
        allowPackagesFor("com.google.android.wearable.app", "com.google.android.wearable.app.cn");
        allowPackagesFor("com.huawei.hwid", "com.wandoujia.phoenix2",
                "com.facebook.system", "com.facebook.appmanager");

        pluginPackageMap = new HashMap<>();
        allowPluginPackagesFor("com.facebook.katana",
                "com.facebook.lite",
                "com.facebook.appmanager");
        allowPluginPackagesFor("com.xiaomi.gamecenter.sdk.service", "com.xiaomi.channel");
        allowPluginPackagesFor("com.meizu.gamecenter.service", "com.meizu.account");
        allowPluginPackagesFor("com.sec.knox.provider", "com.sec.knox.provider2");
        // The extra entry is added only if SdkChecks.isSamsung() is true when the class loads. It
        // is not rechecked later.
        if (SdkChecks.isSamsung()) {
            allowPluginPackagesFor("com.samsung.android.video", "com.samsung.android.videolist");
        }

        allowedActions = new HashSet<>();
        allowedActions.add("com.google.android.gms.settings.SECURITY_SETTINGS");
        allowedActions.add("android.app.action.ADD_DEVICE_ADMIN");
        allowedActions.add("com.google.android.apps.plus.PRIVACY_SETTINGS");
        actionAllowMap = new HashMap<>();
        componentAllowMap = new HashMap<>();
        allowActionsFor("com.xiaomi.account", "android.intent.action.XIAOMI_ACCOUNT_AUTHORIZE",
                "com.xiaomi.account.action.BIND_XIAOMI_ACCOUNT_SERVICE",
                "android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
        allowActionsFor("com.coloros.encryption", "com.coloros.encryption.EncyptionService");

        allowComponentsFor("com.samsung.android.beaconmanager", "com.samsung.android.beaconmanager.BeaconService");

        extraAllowed = new HashSet<>();
        exemptPackages = new HashSet<>();
        exemptPackages.add("jp.naver.line.android");
        thresholds = new HashMap<>();
        thresholds.put("com.tencent.mm", 5);
        thresholds.put("com.baidu.tieba", 5);
        thresholds.put("com.duoyi.shenwu", 5);
        thresholds.put("com.dimoo.renrenpinapp", 5);
        thresholds.put("com.funplus.familyfarm", 5);
        thresholds.put("jp.naver.line.android", 0);
    }
    public static void allowPackages(String...packages) {
        addAllTo(allowedPackages, packages);
    }

    public static void allowPackagesFor(String specialPackage, String...packages) {
        addToMap(packageAllowMap, specialPackage, packages);
    }

    /**
     * Creates the set the first time a key is seen. Later calls with the same key merge their
     * values into it, and a null varargs array adds nothing.
     */
    private static void addToMap(Map<String, Set<String>> map, String key, String... values) {
        if (values != null) {
            Set<String> set = map.get(key);
            if (set == null) {
                set = new HashSet<>();
                map.put(key, set);
            }
            for (String pkg : values) {
                set.add(pkg);
            }
        }
    }

    public static void allowPluginPackagesFor(String pkg, String...packages) {
        addToMap(pluginPackageMap, pkg, packages);
    }

    public static void allowActionsFor(String specialPackage, String...actions) {
        addToMap(actionAllowMap, specialPackage, actions);
    }

    public static void allowComponentsFor(String specialPackage, String...classes) {
        addToMap(componentAllowMap, specialPackage, classes);
    }

    private static void addAllTo(Set<String> set, String...items) {
        if (items != null) {
            for (String pkg : items) {
                set.add(pkg);
            }
        }
    }

    public static void allowGoogle() {
        allowPackages("com.google");
    }

    
    /**
     * Applies only to the one package named here. When Build.PRODUCT matches any of the eight
     * listed names (case ignored), it writes a fixed name into Build.PRODUCT through
     * ref.android.os.Build. Any other package or product leaves it unchanged.
     */
    public static void spoofTelegramProduct(String pkg) {
        if (TextUtils.equals("org.telegram.messenger", pkg)) {
            if ("angler".equalsIgnoreCase(Build.PRODUCT)
                    || "bullhead".equalsIgnoreCase(Build.PRODUCT)
                    || "sailfish".equalsIgnoreCase(Build.PRODUCT)
                    || "marlin".equalsIgnoreCase(Build.PRODUCT)
                    || "walleye".equalsIgnoreCase(Build.PRODUCT)
                    || "taimen".equalsIgnoreCase(Build.PRODUCT)
                    || "blueline".equalsIgnoreCase(Build.PRODUCT)
                    || "crosshatch".equalsIgnoreCase(Build.PRODUCT)) {
                ref.android.os.Build.PRODUCT.set("dipper");
            }
        }
    }

    /**
     * Empty or null is never allowed, and the global set is checked first. When isPlug is set and
     * the current clone is not the host, that clone's own entry decides. A clone without an entry
     * gets false.
     */
    public static boolean isAllowedPackage(String pkg, boolean isPlug) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        if (allowedPackages.contains(pkg)) {
            return true;
        }
        if (isPlug) {
            String plugPkg = PlugClient.getPlugPkg();
            if (!CRuntime.isHostPackage(plugPkg)) {
                Set<String> set = packageAllowMap.get(plugPkg);
                if (set != null) {
                    return set.contains(pkg);
                }
            }
        }
        return false;
    }

    public static boolean isExtraAllowed(String pkg) {
        return extraAllowed.contains(pkg);
    }

    public static boolean isAllowedIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            return isAllowedAction(action);
        }
        return false;
    }

    public static boolean isAllowedAction(String action) {
        return allowedActions.contains(action);
    }

    public static boolean isAllowedPackageForPlugin(String packageName) {
        // Checked in this order: a clone asking about itself gets false, and the host gets false.
        // Store or GMS packages are allowed while the virtual device has GMS disabled. After that,
        // only the clone's pluginPackageMap entry counts.
        String plugPkg = PlugClient.getPlugPkg();
        if (TextUtils.equals(plugPkg, packageName)) {
            return false;
        }
        if (CRuntime.isHostPackage(plugPkg)) {
            return false;
        }
        if (!CRuntime.virtualDevice.isGmsEnabled() && GmsPackages.isStoreOrGmsPackage(packageName)) {
            return true;
        }
        Set<String> set = pluginPackageMap.get(plugPkg);
        if (set != null) {
            return set.contains(packageName);
        }
        return false;
    }

    public static boolean isAllowedActionFor(String specialPackage, Intent intent) {
        if (intent.getAction() != null) {
            String plugPkg = PlugClient.getPlugPkg();
            // The host, and a clone aiming at its own package, never get an allowance from this
            // table.
            if (TextUtils.equals(plugPkg, PlugClient.getHostPkg()) || TextUtils.equals(plugPkg, specialPackage)) {
                return false;
            }
            Set<String> set = actionAllowMap.get(specialPackage);
            if (set != null) {
                return set.contains(intent.getAction());
            }
        }
        return false;
    }

    public static boolean isAllowedComponent(ComponentName component) {
        if (component != null) {
            String plugPkg = PlugClient.getPlugPkg();
            // Same rule as isAllowedActionFor, keyed by the component's package and matched on its
            // class name.
            if (TextUtils.equals(plugPkg, PlugClient.getHostPkg()) || TextUtils.equals(plugPkg, component.getPackageName())) {
                return false;
            }
            Set<String> set = componentAllowMap.get(component.getPackageName());
            if (set != null) {
                return set.contains(component.getClassName());
            }
        }
        return false;
    }

    // outside packages whose components the clone reaches only where an allow list above lets it
    private static boolean isGuardedPackage(String pkg) {
        if (actionAllowMap.containsKey(pkg) || componentAllowMap.containsKey(pkg)) {
            return true;
        }
        // A package that any clone lists becomes guarded for every clone. Other clones reach it
        // only through some other allow rule.
        for (Set<String> set : pluginPackageMap.values()) {
            if (set.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    /** the host's own packages, which the clone must not see */
    public static boolean isBlockedPackage(String pkg) {
        return !TextUtils.isEmpty(pkg) && ActionNames.isHostOrPluginPackage(pkg);
    }

    public static boolean isHiddenPackage(String pkg) {
        return isBlockedPackage(pkg);
    }

    public static boolean isFilteredPackage(String pkg) {
        // Only the host's packages can be filtered, and not when isAllowedPackage lets the current
        // clone see them.
        return isBlockedPackage(pkg) && !isAllowedPackage(pkg, true);
    }

    /** account types of the host; strict also hides any type under the host's package name */
    public static boolean isFilteredAccountType(String type, boolean strict) {
        // Account types are looked up as package names. With host "a.b" and strict set, "a.b.sync"
        // is hidden but "a.bc" is not, because of the trailing dot.
        if (TextUtils.isEmpty(type) || isAllowedPackage(type, true)) {
            return false;
        }
        if (isBlockedPackage(type)) {
            return true;
        }
        return strict && CRuntime.hostPkgName != null && type.startsWith(CRuntime.hostPkgName + ".");
    }

    /** the host's internal stub actions: a clone may not send or receive them as its own */
    public static boolean isBlockedAction(String action) {
        // A listed allowed action wins even when it carries a stub prefix. A null action is never
        // blocked.
        return action != null && !isAllowedAction(action)
                && (action.startsWith("plug.action.") || action.startsWith("stub.action."));
    }

    public static boolean isFiltered(String action) {
        return isBlockedAction(action);
    }

    /** the stub providers of the clone processes, reached only through the host */
    public static boolean isBlockedAuthority(String authority) {
        // plugProcessPrefix changes when ActionNames.setHostPackage runs, so this check follows
        // the current host name.
        return authority != null && authority.startsWith(ActionNames.plugProcessPrefix);
    }

    public static boolean isBlockedComponent(ComponentName component) {
        if (component == null || isAllowedComponent(component)) {
            return false;
        }
        String pkg = component.getPackageName();
        // A component not covered by isAllowedComponent or isAllowedPackageForPlugin is blocked
        // when its package is the host's or is guarded.
        return !isAllowedPackageForPlugin(pkg) && (isBlockedPackage(pkg) || isGuardedPackage(pkg));
    }

    public static boolean isBlockedService(String pkg, Intent intent) {
        // Any one of the four allow checks lets the service through. Only after all four fail do
        // the host and guarded package rules apply.
        if (isAllowedIntent(intent) || isAllowedActionFor(pkg, intent)
                || isAllowedComponent(intent.getComponent()) || isAllowedPackageForPlugin(pkg)) {
            return false;
        }
        return isBlockedPackage(pkg) || isGuardedPackage(pkg);
    }

    public static boolean isBlockedIntent(Intent intent) {
        // Blocked when the action is a host stub action or the explicit component is blocked,
        // unless the action is in allowedActions.
        return !isAllowedIntent(intent)
                && (isBlockedAction(intent.getAction()) || isBlockedComponent(intent.getComponent()));
    }
}
