package com.py.chaos.components;

import android.content.ComponentName;
import android.content.Intent;

import com.py.chaos.filter.ActionFilter;
import com.py.chaos.filter.ActionNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What a clone may not send, receive or reach of the host: its stub actions, stub providers and own components. */
@RunWith(RobolectricTestRunner.class)
public class ActionFilterTest {

    @Test
    public void theHostsStubActionsAndProvidersAreBlocked() {
        assertTrue(ActionFilter.isBlockedAction("stub.action.com.py.chaos_com.example.clone_com.example.clone.PingReceiver"));
        assertTrue(ActionFilter.isBlockedAction("plug.action.com.example.clone.PING"));
        assertFalse(ActionFilter.isBlockedAction("com.example.clone.PING"));
        assertFalse(ActionFilter.isBlockedAction(null));
        assertTrue(ActionFilter.isBlockedAuthority("com.py.chaos.plug.p0"));
        assertFalse(ActionFilter.isBlockedAuthority("com.example.clone.data"));
    }

    @Test
    public void theHostsServicesAreBlockedUnlessTheIntentIsAllowed() {
        Intent toHost = new Intent().setComponent(new ComponentName("com.py.chaos", "com.py.chaos.host.service.DeamonService"));
        assertTrue(ActionFilter.isBlockedService("com.py.chaos", toHost));
        assertTrue(ActionFilter.isBlockedIntent(toHost));
        assertFalse(ActionFilter.isBlockedService("com.py.chaos", new Intent("android.app.action.ADD_DEVICE_ADMIN").setPackage("com.py.chaos")));
        assertFalse(ActionFilter.isBlockedIntent(new Intent("com.example.clone.PING").setComponent(new ComponentName("com.example.clone", "com.example.clone.PingReceiver"))));
    }

    @Test
    public void landscapeAndCleanTopStubsAreActivityStubs() {
        for (String prefix : new String[]{ActionNames.STUB_ACTIVITY_PREFIX, ActionNames.STUB_LANDSCAPE_ACTIVITY_PREFIX, ActionNames.STUB_CLEAN_TOP_ACTIVITY_PREFIX}) {
            assertTrue(prefix, ActionNames.isActivityStubIntent(new Intent().setComponent(new ComponentName("com.py.chaos", prefix + "1"))));
        }
    }
}
