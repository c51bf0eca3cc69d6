package com.py.chaos.os;

import android.net.Uri;

import java.io.File;

/**
 * The files of the virtual space, under the host's own data folder:
 * app/0/&lt;pkg&gt;/ (base.apk, lib, oat, signature), data/0/&lt;pkg&gt;/, de/0/&lt;pkg&gt;/, sdcard/&lt;pkg&gt;/,
 * and the host services' stores in system/.
 * hostPackage, uri and providerUri name the parent app that keeps this clone's settings.
 */
public class AccountFiles {

    public static String hostPackage = CRuntime.PARENT_PACKAGE;
    public static Uri uri = Uri.parse("content://" + hostPackage + ".provider");
    public static Uri providerUri = uri;

    private static File dir(File parent, String name) {
        File file = new File(parent, name);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getRoot() {
        return dir(new File(CRuntime.hostContext.getApplicationInfo().dataDir), "chaos");
    }

    private static File getSystemDir() {
        return dir(getRoot(), "system");
    }

    public static File getAppsRoot() {
        return dir(getRoot(), "app");
    }

    private static File getAppDir(String packageName) {
        return dir(dir(getAppsRoot(), "0"), packageName);
    }

    public static File getApkFile(String packageName) {
        return new File(getAppDir(packageName), "base.apk");
    }

    public static File getSignatureFile(String packageName) {
        return new File(getAppDir(packageName), "signature");
    }

    public static File getLibDir(String packageName) {
        return dir(getAppDir(packageName), "lib");
    }

    public static File getNativeLibDir(String packageName) {
        return getLibDir(packageName);
    }

    public static File getOdexDir(String packageName) {
        return dir(getAppDir(packageName), "oat");
    }

    public static File getDataDir(String packageName) {
        return dir(dir(getRoot(), "data/0"), packageName);
    }

    public static File getPackageDataDir(String packageName) {
        return getDataDir(packageName);
    }

    public static File getDeDataDir(String packageName) {
        return dir(dir(getRoot(), "de/0"), packageName);
    }

    public static File getSharedDeDataDir(String packageName) {
        return getDeDataDir(packageName);
    }

    public static File getExternalDataDir(String packageName) {
        return dir(dir(getRoot(), "external/0"), packageName);
    }

    public static File getSdcardDir(String packageName) {
        return dir(dir(getRoot(), "sdcard"), packageName);
    }

    public static File getDeltaDir() {
        return dir(getRoot(), "delta");
    }

    public static File getConfigDir() {
        return dir(getRoot(), "config");
    }

    public static File getSettingsFile() {
        return new File(getSystemDir(), "settings");
    }

    public static File getAccountFile() {
        return new File(getSystemDir(), "accounts");
    }

    /** the jobs of the clones */
    public static File getJobsFile() {
        return new File(getSystemDir(), "jobs");
    }

    public static File getDownloadsFile() {
        return new File(getSystemDir(), "downloads");
    }

    public static File getPersistentStorageFile() {
        return new File(getSystemDir(), "persistent");
    }
}
