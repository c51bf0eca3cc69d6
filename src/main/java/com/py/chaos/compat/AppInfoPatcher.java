/*
 * Normalises an ApplicationInfo in place before it is handed out. It is marked enabled and given
 * the current process uid, and on Android 14 and later the listed packages also get a data
 * directory from AccountFiles.
 */
package com.py.chaos.compat;

import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.py.chaos.os.AccountFiles;
import com.py.chaos.parcel.CPackageLite;

import java.util.HashSet;
import java.util.Set;

public class AppInfoPatcher {
    // Packages whose data directory is redirected on Android 14 and later
    public static Set<String> dataDirPackages = new HashSet<>();

    static {
        dataDirPackages.add("jp.naver.line.android");
        dataDirPackages.add("in.mohalla.sharechat");
        dataDirPackages.add("com.facebook.lite");
    }

    public static void fixApplicationInfo(ApplicationInfo applicationInfo, CPackageLite packageLite) {
        applicationInfo.enabled = true;
        // Overwrites whatever uid the info arrived with, so every patched info reports this
        // process's uid.
        applicationInfo.uid = Process.myUid();
        if (SdkChecks.isAndroid14OrLater() && dataDirPackages.contains(applicationInfo.packageName)) {
            applicationInfo.dataDir = AccountFiles.getPackageDataDir(applicationInfo.packageName).getAbsolutePath();
        }
    }
}
