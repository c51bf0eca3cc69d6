package com.py.chaos.pm;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Parcelable;

import com.py.chaos.Device;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.plug.manager.PackageInstallerProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ref.android.content.pm.ParceledListSliceJBMR2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A clone's PackageInstaller sessions and uninstalls, served by the host through the device's own installer. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {

    private static final String CLONE = "com.example.clone";

    @Before
    public void startClone() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
    }

    @Test
    public void cloneCreatesFindsLabelsAndAbandonsASession() {
        PackageInstallerProxy installer = PackageInstallerProxy.getInstance();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.update");
        int id = installer.createSession2(params, CLONE);

        assertTrue(id > 0);
        assertEquals("[" + id + "]", ids(installer.getMySessions2(CLONE)));
        assertEquals("[]", ids(installer.getMySessions2("com.other.installer")));
        PackageInstaller.SessionInfo info = installer.getSessionInfo2(id);
        assertEquals(CLONE, info.getInstallerPackageName());
        assertEquals("com.example.update", info.getAppPackageName());
        installer.updateSessionAppLabel2(id, "Update");
        assertEquals("Update", installer.getSessionInfo2(id).getAppLabel().toString());

        installer.abandonSession2(id);
        assertNull(installer.getSessionInfo2(id));
        assertEquals("[]", ids(installer.getMySessions2(CLONE)));
        assertEquals("[]", ids(installer.getAllSessions2()));
    }

    @Test
    public void uninstallRemovesACloneAndReportsTheStatus() {
        assertEquals(PackageInstaller.STATUS_FAILURE, uninstall("com.not.cloned"));
        assertNotNull(CPackageManagerService.get().getCPackage(CLONE));
        assertEquals(PackageInstaller.STATUS_SUCCESS, uninstall(CLONE));
        assertNull(CPackageManagerService.get().getCPackage(CLONE));
    }

    private static int uninstall(String packageName) {
        Intent status = new Intent("installer.status." + packageName);
        PendingIntent receiver = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, status, PendingIntent.FLAG_MUTABLE);
        PackageInstallerProxy.getInstance().uninstall2(packageName, receiver.getIntentSender());
        ShadowLooper.idleMainLooper();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals(status.getAction())) {
                assertEquals(packageName, sent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
                return sent.getIntExtra(PackageInstaller.EXTRA_STATUS, 99);
            }
        }
        throw new AssertionError("no status for " + packageName);
    }

    @SuppressWarnings("unchecked")
    private static String ids(Object parceledList) {
        StringBuilder sb = new StringBuilder("[");
        for (Parcelable p : (List<Parcelable>) ParceledListSliceJBMR2.getList.invoke(parceledList)) {
            sb.append(sb.length() > 1 ? ", " : "").append(((PackageInstaller.SessionInfo) p).getSessionId());
        }
        return sb.append("]").toString();
    }
}
