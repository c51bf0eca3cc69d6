package com.py.chaos.parcel.packageinstaller;

import android.util.Log;

/**
 * Receives the host package manager's install progress for plugin packages
 * (install started / finished with a result code).
 *
 * Nothing in the code base consumes these events yet: the calls are only recorded in the log.
 */
public final class PackageInstallNotifier {

    private static final String TAG = "PackageInstallNotifier";

    private static final PackageInstallNotifier INSTANCE = new PackageInstallNotifier();

    private PackageInstallNotifier() {
    }

    public static PackageInstallNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyInstallStarted(String packageName) {
        Log.i(TAG, "install started: " + packageName);
    }

    public void notifyInstallFinished(String packageName, int resultCode) {
        Log.i(TAG, "install finished: " + packageName + " result=" + resultCode);
    }
}
