package com.py.chaos.os;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.manager.PlugManager;

import ref.android.app.ActivityThread;

/**
 * Process-wide state: who the host is, which plugin this app clones and the device it shows.
 * CApp fills it when the process starts; PlugSplash updates it from the parent app's settings.
 */
public class CRuntime {

    public static Context hostContext;
    public static String hostPkgName;
    public static String hostAppName;
    public static int hostTargetSdkInt;
    /** the package running in this process: the plugin in a clone's process, else the host */
    public static String plugPkgName;
    public static Object activityThread;
    public static boolean is64BitRuntime;
    public static boolean isSupportGms;
    public static boolean isVip;
    public static VirtualDevice virtualDevice = new VirtualDevice();

    public static int SDK_INT = Build.VERSION.SDK_INT;
    public static int PREVIEW_SDK_INT = Build.VERSION.PREVIEW_SDK_INT;
    public static String BRAND = Build.BRAND;
    public static String MANUFACTURER = Build.MANUFACTURER;

    /** the app that this build clones, the parent app that hands out its settings: read from the manifest's meta-data */
    public static String PLUGIN_PACKAGE;
    public static String PLUGIN_NAME;
    public static String PLUGIN_ID;
    public static String PARENT_PACKAGE;
    public static String PARENT_APP_NAME;
    public static String FIX_TIME;
    public static String LANGUAGE = "en";

    /** the app that runs in this process: the clone's Application in a clone's process, else the host's */
    public static Application getApplication() {
        if (plugPkgName != null) {
            return PlugManager.getInstance().getApplication(plugPkgName);
        }
        return ActivityThread.mInitialApplication.get(activityThread);
    }

    public static Context getContext() {
        Application app = getApplication();
        return app != null ? app : hostContext;
    }

    public static PlugClient getCurrent() {
        return PlugClient.get();
    }

    public static String getCurrentPkg() {
        return plugPkgName != null ? plugPkgName : hostPkgName;
    }

    public static Context getPackageContext(String pkgName) {
        try {
            return hostContext.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return hostContext;
        }
    }

    public static boolean isHostPackage(String pkgName) {
        return hostPkgName != null && hostPkgName.equals(pkgName);
    }

    public static void onFinishActivity(IBinder token) {
        // the activity's records are dropped by PlugManager.finishActivity, which the hook calls next
    }

    public static String getLogPrefix() {
        return "[" + android.os.Process.myPid() + (plugPkgName != null ? " " + plugPkgName : "") + "]";
    }
}
