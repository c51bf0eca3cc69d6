/*
 * Answers platform and vendor questions for the rest of the runtime. The version checks compare
 * CRuntime.SDK_INT rather than Build.VERSION.SDK_INT, so whatever level CRuntime reports decides
 * every branch that uses them. The feature checks at the end are named aliases over the same
 * thresholds. The vendor checks mix Build fields with CRuntime.BRAND and CRuntime.MANUFACTURER.
 */
package com.py.chaos.compat;

import android.os.Build;

import com.py.chaos.os.CRuntime;

public class SdkChecks {

    public static String getNullValue() {
        return null;
    }

    public static boolean isAndroid5OrLater() {
        // Each check is a >= comparison against a fixed VERSION_CODES constant, so it stays true
        // on every later release; for example, an SDK_INT of 34 passes isAndroid14OrLater and all
        // the lower checks.
        return CRuntime.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroid51OrLater() {
        // The MR1 variants sit one level above their base release: LOLLIPOP_MR1 is 22, N_MR1 is 25
        // and O_MR1 is 27.
        return CRuntime.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isAndroid6OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroid7OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroid71OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isAndroid8OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroid81OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isAndroid9OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroid10OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid11OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroid12OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAndroid13OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroid14OrLater() {
        return CRuntime.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isFlyme() {
        String display = Build.DISPLAY;
        // Lowercases the build display string and looks for the phrase anywhere in it; a null
        // display gives false.
        return (display != null && display.toLowerCase().contains("flyme os"));
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.toLowerCase().equals("oppo");
    }

    public static boolean isSamsung() {
        // Calling equalsIgnoreCase on the literal tolerates null fields, and a match on either the
        // brand or the manufacturer is enough.
        return "samsung".equalsIgnoreCase(CRuntime.BRAND) || "samsung".equalsIgnoreCase(CRuntime.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        // Unlike in isSamsung, the call is made on CRuntime.MANUFACTURER itself, so that field
        // must be non-null.
        return CRuntime.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /** Account queries (hasFeatures, getAccountsByFeatures, getAccounts) carry the caller's package since Android 8. */
    public static boolean passesCallingPackage() {
        return isAndroid8OrLater();
    }

    /** addAccountExplicitly carries the caller's package since Android 14. */
    public static boolean addAccountPassesCallingPackage() {
        return isAndroid14OrLater();
    }

    /** removeAccount takes the expectActivityLaunch flag since Android 5.1. */
    public static boolean removeAccountHasActivityFlag() {
        return isAndroid51OrLater();
    }

    /** PackageManager.canRequestPackageInstalls exists since Android 8. */
    public static boolean supportsInstallPermission() {
        return isAndroid8OrLater();
    }

    /** Environment.isExternalStorageLegacy exists since Android 10. */
    public static boolean isStorageLegacyAvailable() {
        return isAndroid10OrLater();
    }
}
