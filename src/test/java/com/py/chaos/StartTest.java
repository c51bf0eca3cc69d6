package com.py.chaos;

import android.content.Intent;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.ipc.ICPackageManager;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
            assertNotNull(name, ServiceCache.getService2(name));
        }
        assertTrue(ServiceCache.getService2(StubIntents.PACKAGE_SERVICE) instanceof ICPackageManager);
    }

    @Test
    public void anUnpaidCloneThatIsNotThePrimaryOneDoesNotStart() throws Exception {
        Device.installClone();
        PlugSplash splash = Robolectric.buildActivity(PlugSplash.class).setup().get();

        assertNull(Device.nextStartedActivity());
        assertEquals(LocalizedMessages.vipExpiredCannotStartText("en"), splash.tvStartDesc.getText().toString());
    }
}
