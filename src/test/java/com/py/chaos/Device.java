package com.py.chaos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.service.DeamonService;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CApp;
import com.py.chaos.stub.ParentAppProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The device that the tests run on: the clone app installed, the parent app's provider, the permissions granted. */
public class Device {

    public static PackageInfo installClone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), "clone.apk");
        try (InputStream in = Device.class.getResourceAsStream("/clone.apk"); OutputStream out = new FileOutputStream(apk)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        // Robolectric keeps no intent filters from a PackageInfo: the launcher's is added as the clone's manifest has it
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = info.activities[0];
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        // the host ships its native library, so the system gives it the runtime's abi
        context.getApplicationInfo().primaryCpuAbi = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS[0] : Build.SUPPORTED_32_BIT_ABIS[0];
        Robolectric.setupContentProvider(ParentAppProvider.class, AccountFiles.uri.getAuthority());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        return info;
    }

    /** the next activity that the program started, waiting for its background threads */
    public static Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** the start as the user makes it: the clone installed, paid (tests alone), the splash run; the stub intent it launched */
    public static Intent launchClone() throws Exception {
        installClone();
        ParentAppProvider.paid = true;
        Robolectric.buildActivity(PlugSplash.class).setup();
        return nextStartedActivity();
    }

    /** this process becomes the clone's stub process p0, which the launch made: CApp's own start installs the guest hooks */
    public static void enterCloneProcess() {
        // Robolectric binds no service by itself: the clone process binds the host's DeamonService
        Intent daemon = new Intent(RuntimeEnvironment.getApplication(), DeamonService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(daemon.getComponent(),
                Robolectric.buildService(DeamonService.class, daemon).create().get().onBind(daemon));
        ShadowProcess.setProcessName(ActionNames.plugProcessPrefix + "0");
        CApp.get().onCreate();
    }
}
