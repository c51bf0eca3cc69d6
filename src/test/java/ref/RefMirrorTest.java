package ref;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.py.chaos.util.VmPolicyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefMirrorTest {

    @Test
    public void mirrorsReadHiddenMembersAndLeaveMissingOnesNull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        assertSame(app, ref.android.app.ActivityThread.mInitialApplication.get(thread));
        // sVmPolicyMask is gone on Android 15: the mirror stays null, and VmPolicyUtils takes the hidden method
        assertNull(ref.android.os.StrictMode.sVmPolicyMask);
        assertTrue(VmPolicyUtils.disableFileUriExposure());
        // PhoneWindow keeps its window manager in a nested holder class
        assertNotNull(ref.com.android.internal.policy.PhoneWindow.WindowManagerHolder.sWindowManager);
    }
}
