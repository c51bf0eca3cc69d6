/*
 * Flags known app protection schemes for a virtual package from the names of its native libraries
 * and its Application class name. detectPacking sets static booleans that stay set for the rest of
 * the process. isPacked reduces two of them to one answer, which FileRedirector uses for the
 * native hook.
 */
package com.py.chaos.util;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.AccountFiles;

import java.io.File;

public class PackerDetector {
    /**
     * Each flag is static, and detectPacking only ever sets it to true.
     */
    public static boolean dexHelperDetected;
    public static boolean shellA;
    public static boolean baiduProtect;
    public static boolean execMain;
    public static boolean neteaseNis;
    public static boolean ntUniSdk;
    public static boolean stubApp;
    public static boolean larkApp;
    public static boolean excellianceApp;
    public static boolean vDog;
    public static boolean appSealing;

    public static void detectPacking(String packageName, String appClass) {
        // Scans the package's library dir in the virtual account. Substring matching means names
        // with extra prefixes or suffixes still match.
        File libDir = AccountFiles.getLibDir(packageName);
        if (libDir.exists()) {
            String[] libFileNames = libDir.list();
            if (libFileNames != null) {
                for (String name : libFileNames) {
                    // The first matching file ends the scan, so at most one library-based flag is
                    // set per call, with earlier checks in this loop winning for that file.
                    if (name.indexOf("libDexHelper") != -1
                            || name.indexOf("libSecShell") != -1) {
                        dexHelperDetected = true;
                        break;
                    }
                    if (name.indexOf("libshella") != -1) {
                        shellA = true;
                        break;
                    }
                    if (name.indexOf("libbaiduprotect") != -1) {
                        baiduProtect = true;
                        break;
                    }
                    if (name.indexOf("libexecmain.so") != -1
                            || name.indexOf("libijm-emulator.so") != -1) {
                        execMain = true;
                        break;
                    }
                }
            }
        }
        // The Application class check runs independently of the library scan, so a package can
        // gain a second flag here.
        if ("com.secneo.apkwrapper.AW".equals(appClass)) {
            dexHelperDetected = true;
        } else if ("s.h.e.l.l.S".equals(appClass)) {
            execMain = true;
        } else if ("com.netease.nis.wrapper.MyApplication".equals(appClass)) {
            neteaseNis = true;
        } else if ("com.netease.ntunisdk.unifix_hotfix_library.proxyApplication.UFProxyApplication".equals(appClass)
                || "com.netease.ntunisdk.application.NtSdkApplication".equals(appClass)) {
            ntUniSdk = true;
        } else if ("com.stub.StubApp".equals(appClass)) {
            stubApp = true;
        } else if ("com.ss.android.lark.app.LarkApplication".equals(appClass)) {
            larkApp = true;
        } else if ("com.excelliance.open.LBApplication".equals(appClass)) {
            excellianceApp = true;
        } else if ("com.vdog.VDogApplication".equals(appClass)) {
            vDog = true;
        } else if ("com.inka.appsealing.AppSealingApplication".equals(appClass)) {
            appSealing = true;
        }
        if (shellA || dexHelperDetected || baiduProtect || execMain || neteaseNis
                || ntUniSdk || larkApp || excellianceApp
                || stubApp || vDog || appSealing) {
        } else {
            String message = "加固检测 无特殊加固 " + appClass;
        }
    }

    /**
     * Only two of the flags count, and only on Android 7 or later. Every other detected scheme
     * gives false.
     */
    public static boolean isPacked() {
        if (SdkChecks.isAndroid7OrLater()) {
            if (dexHelperDetected)
                return true;
            if (execMain)
                return true;
        }
        return false;
    }
}
