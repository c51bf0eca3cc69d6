package com.py.chaos;

import android.content.Intent;
import android.os.IBinder;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.ipc.ICPackageManager;
import com.py.chaos.os.FetcherConnector;
import com.py.chaos.os.ServiceCache;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.stub.ParentAppProvider;
import com.py.chaos.stub.ReportServer;
import com.py.chaos.util.CloneLogReporter;
import com.py.chaos.util.LocalizedMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the host's splash gets the parent app's answer, installs the clone and launches it through a stub. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashInstallsTheCloneAndLaunchesItThroughAStub() throws Exception {
        ReportServer server = new ReportServer();
        CloneLogReporter.reportUrl = server.url();
        Device.installClone();
        ParentAppProvider.paid = true;
        Robolectric.buildActivity(PlugSplash.class).setup();

        Intent started = Device.nextStartedActivity();
        assertEquals(ActionNames.activityStubPrefix + "0", started.getComponent().getClassName());
        Intent real = started.getParcelableExtra("stub.intent");
        assertEquals("com.example.clone.MainActivity", real.getComponent().getClassName());
        assertEquals(3, PluginPackageManager.getInstance().getPackageLite("com.example.clone").versionCode);
        assertTrue(server.next(5000).body.contains("cl=1"));
        server.stop();
    }

    @Test
    public void theFetcherHandsOutEachHostService() {
        String[] names = {StubIntents.PACKAGE_SERVICE, StubIntents.ACTIVITY_SERVICE, StubIntents.NOTIFICATION_SERVICE,
                StubIntents.JOB_SERVICE, StubIntents.ACCOUNT_SERVICE, StubIntents.CONTENT_SERVICE, StubIntents.PERSISTENT_STORAGE_SERVICE,
                StubIntents.DOWNLOAD_SERVICE, StubIntents.LOCATION_SERVICE, StubIntents.CHAOS_SERVICE, StubIntents.INSTALLER_SERVICE};
        for (String name : names) {
            assertNotNull(name, ServiceCache.getService(name));
        }
        assertTrue(ServiceCache.getService(StubIntents.PACKAGE_SERVICE) instanceof ICPackageManager);
    }

    @Test
    public void theFetchersDeathWhileAServiceIsLookedUpHangsNeither() throws Exception {
        Field field = FetcherConnector.class.getDeclaredField("deathRecipient");
        field.setAccessible(true);
        IBinder.DeathRecipient death = (IBinder.DeathRecipient) field.get(null);
        ServiceCache.clearServices();
        Thread died = new Thread(death::binderDied);
        Thread lookup = new Thread(() -> {
            synchronized (ServiceCache.services) {
                died.start();
                while (died.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                ServiceCache.getService(StubIntents.PACKAGE_SERVICE);
            }
        });
        died.setDaemon(true);
        lookup.setDaemon(true);
        lookup.start();
        lookup.join(10000);
        died.join(10000);
        assertFalse(lookup.isAlive() || died.isAlive());
    }

    @Test
    public void aReturnFromTheSettingsStartsTheSplashAgainOnceOnly() throws Exception {
        Device.installClone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        ActivityController<PlugSplash> splash = Robolectric.buildActivity(PlugSplash.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        assertTrue(askedForPhoneState(shadow));

        splash.get().returnFromSettings = true;
        splash.pause().resume();
        assertTrue(askedForPhoneState(shadow));
        // the permission dialog pauses and resumes the splash: no start of its own
        splash.pause().resume();
        assertFalse(askedForPhoneState(shadow));
    }

    private static boolean askedForPhoneState(ShadowActivity shadow) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            if (shadow.getLastRequestedPermission() != null) {
                ReflectionHelpers.setField(shadow, "lastRequestedPermission", null);
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void anUnpaidCloneThatIsNotThePrimaryOneDoesNotStart() throws Exception {
        Device.installClone();
        PlugSplash splash = Robolectric.buildActivity(PlugSplash.class).setup().get();

        assertNull(Device.nextStartedActivity());
        assertEquals(LocalizedMessages.vipExpiredCannotStartText("en"), splash.tvStartDesc.getText().toString());
    }
}
