package com.py.chaos.os;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.accounts.CAccountManagerService;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.content.CContentService;
import com.py.chaos.host.download.CDownloadManagerService;
import com.py.chaos.host.job.CJobSchedulerService;
import com.py.chaos.host.location.CLocationManagerService;
import com.py.chaos.host.notification.VNotificationManagerService;
import com.py.chaos.host.persistent.CPersistentStorageManagerService;
import com.py.chaos.host.pm.CPackageInstallerService;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.plug.a.display.GraphicsStatsService;
import com.py.chaos.plug.a.display.WindowService;
import com.py.chaos.plug.a.location.LocationService;
import com.py.chaos.plug.a.media.AudioService;
import com.py.chaos.plug.a.media.MediaRouterService;
import com.py.chaos.plug.a.media.session.SessionManagerService;
import com.py.chaos.plug.a.network.ConnectivityService;
import com.py.chaos.plug.a.network.TetheringService;
import com.py.chaos.plug.a.permission.PermissionService;
import com.py.chaos.plug.a.persistent.PersistentDataBlockService;
import com.py.chaos.plug.account.AccountServiceHook;
import com.py.chaos.plug.bluetooth.BluetoothManagerHook;
import com.py.chaos.plug.hook.android.app.ActivityClientHook;
import com.py.chaos.plug.hook.android.app.ActivityManagerHook;
import com.py.chaos.plug.hook.android.app.ActivityTaskHook;
import com.py.chaos.plug.hook.android.app.OplusActivityTaskHook;
import com.py.chaos.plug.hook.android.app.AlarmHook;
import com.py.chaos.plug.hook.android.app.BackupHook;
import com.py.chaos.plug.hook.android.app.InstrumentationProxy;
import com.py.chaos.plug.hook.android.app.JobSchedulerHook;
import com.py.chaos.plug.hook.android.app.LocaleHook;
import com.py.chaos.plug.hook.android.app.NotificationHook;
import com.py.chaos.plug.hook.android.app.SearchHook;
import com.py.chaos.plug.hook.android.app.UriGrantsHook;
import com.py.chaos.plug.packagemanager.CrossProfileAppsHook;
import com.py.chaos.plug.packagemanager.PackageManagerHook;
import com.py.chaos.plug.packagemanager.ShortcutHook;
import com.py.chaos.plug.services.ClipboardHook;
import com.py.chaos.plug.services.ContentHook;
import com.py.chaos.plug.services.RestrictionsHook;

import ref.android.app.ActivityThread;

/**
 * The application. In the host's own process it brings up the host services; in a stub process,
 * where a clone runs, it installs the guest hooks and connects to the host.
 */
public class CApp extends Application {

    private static CApp app;

    public static CApp get() {
        return app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        app = this;
        CRuntime.hostContext = base;
        CRuntime.hostPkgName = base.getPackageName();
        ActionNames.setHostPackage(CRuntime.hostPkgName);
        CRuntime.activityThread = ActivityThread.currentActivityThread.invoke();
        CRuntime.is64BitRuntime = Process.is64Bit();
        ApplicationInfo info = base.getApplicationInfo();
        CRuntime.hostTargetSdkInt = info.targetSdkVersion;
        try {
            info = base.getPackageManager().getApplicationInfo(CRuntime.hostPkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        CRuntime.hostAppName = String.valueOf(info.loadLabel(base.getPackageManager()));
        Bundle meta = info.metaData != null ? info.metaData : new Bundle();
        CRuntime.PLUGIN_PACKAGE = metaString(meta, "PLUGIN_PACKAGE");
        CRuntime.PLUGIN_NAME = metaString(meta, "PLUGIN_NAME");
        CRuntime.PLUGIN_ID = metaString(meta, "PLUGIN_ID");
        CRuntime.PARENT_PACKAGE = metaString(meta, "PARENT_PACKAGE");
        CRuntime.PARENT_APP_NAME = metaString(meta, "PARENT_APP_NAME");
        CRuntime.FIX_TIME = metaString(meta, "FIX_TIME");
    }

    // numbers in the manifest's meta-data come as numbers
    private static String metaString(Bundle meta, String key) {
        Object value = meta.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isHostProcess()) {
            startHost();
        } else {
            startPlug();
        }
    }

    public boolean isHostProcess() {
        String processName = SdkChecks.isAndroid13OrLater() ? Process.myProcessName() : ActivityThread.currentProcessName.invoke();
        return !processName.startsWith(ActionNames.plugProcessPrefix);
    }

    private void startHost() {
        CPackageManagerService.get();
        CActivityManagerService.get();
        CAccountManagerService.get();
        CJobSchedulerService.get();
        VNotificationManagerService.get();
        CLocationManagerService.get();
        CDownloadManagerService.get();
        CPersistentStorageManagerService.get();
        CContentService.get();
        CPackageInstallerService.get();
    }

    private void startPlug() {
        Context context = CRuntime.hostContext;
        FetcherConnector.init();
        InstrumentationProxy.get();
        ActivityManagerHook.install(context);
        ActivityTaskHook.install(context);
        ActivityClientHook.hookActivityClient(context, null);
        OplusActivityTaskHook.install(context);
        AlarmHook.install(context);
        BackupHook.install(context);
        JobSchedulerHook.install(context);
        LocaleHook.install(context);
        NotificationHook.install(context);
        SearchHook.install(context);
        UriGrantsHook.install(context);
        PackageManagerHook.install(context);
        CrossProfileAppsHook.install(context);
        ShortcutHook.install(context);
        ClipboardHook.installHook(context);
        ContentHook.install(context);
        RestrictionsHook.install(context);
        AccountServiceHook.install(context);
        BluetoothManagerHook.install(context);
        LocationService.install(context);
        PersistentDataBlockService.install(context);
        WindowService.install(context);
        GraphicsStatsService.install(context);
        AudioService.install(context);
        MediaRouterService.install(context);
        SessionManagerService.install(context);
        ConnectivityService.install(context);
        TetheringService.install(context);
        PermissionService.install(context);
    }
}
