/*
 * Holds static sets of package names, activity names and broadcast actions, filled once in the
 * static initializer. Small lookup methods are built over some of them. The sets are public and
 * mutable, so other code can add entries at runtime. redirectActions is the same set object as
 * packageActions.
 */
package com.py.chaos.filter;

import android.content.Intent;

import com.py.chaos.compat.SdkChecks;

import java.util.HashSet;
import java.util.Set;

public class AllowedActions {

    /**
     * Read by both isAppPackage and isAllowedPackage, so those two methods always agree.
     */
    public static Set<String> appPackages = new HashSet<>();
    public static Set<String> whatsappPackages = new HashSet<>();
    public static Set<String> whatsappActivities = new HashSet<>();
    public static Set<String> restrictedPackages = new HashSet<>();
    public static Set<String> packageActions = new HashSet<>();
    public static Set<String> specialPackages = new HashSet<>();
    /**
     * Package-private, and read through isChimeraAction and isAllowed.
     */
    static Set<String> chimeraActions = new HashSet<>();
    /** protected broadcasts a clone can't send as they are: they go out as plug actions */
    public static Set<String> redirectActions = packageActions;

    static {
        appPackages.add("com.facebook.katana");
        appPackages.add("com.tencent.mobileqq");
        appPackages.add("com.tencent.mm");
        appPackages.add("com.immomo.momo");
        appPackages.add("com.tencent.qqlite");
        appPackages.add("com.whatsapp");
        appPackages.add("com.tencent.minihd.qq");
        appPackages.add("jp.naver.line.android");
        appPackages.add("com.alibaba.android.rimet");
        appPackages.add("com.tencent.mobileqqi");
        appPackages.add("com.xiaomi.shop");

        whatsappPackages.add("com.whatsapp");
        whatsappPackages.add("com.gbwhatsapp");
        whatsappPackages.add("com.whatsapp.w4b");

        whatsappActivities.add("com.whatsapp.CapturePhoto");
        whatsappActivities.add("com.whatsapp.gallerypicker.GalleryPickerLauncher");
        whatsappActivities.add("com.gbwhatsapp.CapturePhoto");
        whatsappActivities.add("com.gbwhatsapp.gallerypicker.GalleryPickerLauncher");

        restrictedPackages.add("com.linecorp.LGGRTHN"); // line
        restrictedPackages.add("com.enstage.wibmo.hdfc");
        restrictedPackages.add("com.bbm");
        restrictedPackages.add("vip.mytokenpocket");
        restrictedPackages.add("com.linecorp.LGGRTHN");
        restrictedPackages.add("com.enstage.wibmo.hdfc");
        restrictedPackages.add("com.bbm");
        restrictedPackages.add("vip.mytokenpocket");
        restrictedPackages.add("com.mover.twyw");
        restrictedPackages.add("com.mobile.legends");


        // These entries also make up redirectActions, because both fields refer to the same set:
        // adding to one adds to the other.
        packageActions.add(Intent.ACTION_PACKAGE_ADDED);
        packageActions.add(Intent.ACTION_PACKAGE_REMOVED);
        packageActions.add(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        packageActions.add("android.intent.action.PROXY_CHANGE");

        specialPackages.add("com.bilibili.app.in");
        specialPackages.add("tv.danmaku.bili");
        specialPackages.add("com.bilibili.app.blue");
        specialPackages.add("com.instagram.android");
        specialPackages.add("com.facebook.katana");
        specialPackages.add("com.facebook.orca");
        specialPackages.add("com.facebook.lite");
        specialPackages.add("com.facebook.mlite");
        specialPackages.add("com.tencent.mm");
        chimeraActions.add("com.google.android.chimera.container.IntentOperationService.WAKEFUL_INTENT");
    }

    public static boolean isAppPackage(String pkg) {
        return appPackages.contains(pkg);
    }

    public static boolean isChimeraAction(String action) {
        return chimeraActions.contains(action);
    }

    public static boolean isSpecialPackage(String pkg) {
        // True for every package when SdkChecks.isSamsung() holds, without looking at the set.
        return SdkChecks.isSamsung() || specialPackages.contains(pkg);
    }

    public static boolean isRestrictedPackage(String pkg) {
        return restrictedPackages.contains(pkg);
    }

    public static boolean isAllowedPackage(String pkg) {
        return isAppPackage(pkg);
    }

    /**
     * Only the chimera wakeful action counts here. packageActions and the other sets are not
     * consulted.
     */
    public static boolean isAllowed(String action) {
        return isChimeraAction(action);
    }
}
