package com.py.chaos.files;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.py.chaos.Device;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CNative;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.hook.android.app.InstrumentationProxy;
import com.py.chaos.stub.ParentAppProvider;
import com.py.chaos.stub.ReportServer;
import com.py.chaos.util.CloneAppChecker;
import com.py.chaos.util.CloneLogReporter;
import com.py.chaos.util.FileCleaner;
import com.py.chaos.util.FileRedirector;
import com.py.chaos.util.PackerDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A clone's files: its paths redirected into the virtual space when its process starts, trees removed, packed apps told apart. */
@RunWith(RobolectricTestRunner.class)
public class CloneFilesTest {

    @Test
    public void theCloneProcessRedirectsItsPathsByTheRules() throws Exception {
        ReportServer server = new ReportServer();
        CloneLogReporter.reportUrl = server.url();
        Field isolated = VirtualDevice.class.getDeclaredField("sdcardIsolated");
        isolated.setAccessible(true);
        isolated.set(ParentAppProvider.device, true);
        Intent stub = Device.launchClone();
        isolated.set(ParentAppProvider.device, false);
        Device.enterCloneProcess();
        // as ActivityThread launches the stub: the clone's activity comes from the proxy's newActivity
        Activity activity = InstrumentationProxy.get().newActivity(getClass().getClassLoader(), stub.getComponent().getClassName(), stub);
        ActivityController.of(activity, stub).setup();
        server.stop();

        assertTrue(CNative.hookInstalled);
        String data = AccountFiles.getDataDir("com.example.clone").getAbsolutePath();
        assertEquals(data + "/files/a.txt", FileRedirector.getRedirectedPath("/data/data/com.example.clone/files/a.txt"));
        assertEquals(data, FileRedirector.getRedirectedPath("/data/user/0/com.example.clone"));
        assertEquals(AccountFiles.getDeDataDir("com.example.clone").getAbsolutePath() + "/x",
                FileRedirector.getRedirectedPath("/data/user_de/0/com.example.clone/x"));
        String sdcard = AccountFiles.getSdcardDir("com.example.clone").getAbsolutePath();
        assertEquals(sdcard + "/Download/f", FileRedirector.getRedirectedPath("/sdcard/Download/f"));
        assertEquals(sdcard + "/Download/f", FileRedirector.getRedirectedPath("/storage/emulated/0/Download/f"));
        // the camera and picture folders stay shared, an unknown path is untouched
        assertEquals("/storage/emulated/0/DCIM/p.jpg", FileRedirector.getRedirectedPath("/storage/emulated/0/DCIM/p.jpg"));
        assertEquals("/data/data/com.other/f", FileRedirector.getRedirectedPath("/data/data/com.other/f"));
    }

    @Test
    public void fileCleanerRemovesATree() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/f.txt").createNewFile();
        new File(root, "g.txt").createNewFile();

        assertTrue(FileCleaner.deleteRecursively(root));
        assertFalse(root.exists());
        assertFalse(FileCleaner.deleteRecursively(root));
    }

    @Test
    public void packerDetectorFlagsAPackedAppByItsClassOrItsShellLibraryAndNotAPlainOne() throws Exception {
        // its flags stay set for the process: the plain app comes first
        PackerDetector.detectPacking("com.plain.app", "com.plain.app.App");
        assertFalse(PackerDetector.isPacked());

        File lib = AccountFiles.getLibDir("com.shelled.app");
        lib.mkdirs();
        new File(lib, "libexecmain.so").createNewFile();
        PackerDetector.detectPacking("com.shelled.app", "com.shelled.app.App");
        assertTrue(PackerDetector.execMain && PackerDetector.isPacked());

        PackerDetector.detectPacking("com.packed.app", "com.secneo.apkwrapper.AW");
        assertTrue(PackerDetector.dexHelperDetected);
    }

    @Test
    public void anEarlierHostOfTheSameCloneMakesThisOneNotPrimary() {
        hostApp("dkapp.mine", "com.example.clone", 2000);
        hostApp("dkapp.other", "com.example.another", 1000);
        assertFalse(CloneAppChecker.isNotPrimaryClone(RuntimeEnvironment.getApplication(), "dkapp.mine", "com.example.clone"));

        hostApp("dkapp.older", "com.example.clone", 1000);
        assertTrue(CloneAppChecker.isNotPrimaryClone(RuntimeEnvironment.getApplication(), "dkapp.mine", "com.example.clone"));
    }

    private static void hostApp(String packageName, String plugin, long installed) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installed;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("PLUGIN_PACKAGE", plugin);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
