package com.py.chaos.accounts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.IContentService;
import android.content.Intent;
import android.content.ISyncStatusObserver;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;

import com.py.chaos.Device;
import com.py.chaos.plug.manager.SyncManager;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.services.ContentHook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A clone's content observers and sync settings, kept by the host's content service. */
@RunWith(RobolectricTestRunner.class)
public class CloneSyncTest {

    @Before
    public void startClone() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
    }

    @Test
    public void changesReachTheObserversOfTheUriAndItsAncestorsButNotTheSender() {
        SyncManager sync = SyncManager.getInstance();
        List<String> tree = new ArrayList<>(), leaf = new ArrayList<>(), self = new ArrayList<>();
        IContentObserver treeObserver = observer(tree), leafObserver = observer(leaf), sender = observer(self);
        sync.registerContentObserver2(Uri.parse("content://com.example.clone.notes/items"), true, treeObserver);
        sync.registerContentObserver2(Uri.parse("content://com.example.clone.notes/items/7"), false, leafObserver);
        sync.registerContentObserver2(Uri.parse("content://com.example.clone.notes/items"), true, sender);

        sync.notifyChange2(Uri.parse("content://com.example.clone.notes/items/7"), sender, false, 0);
        sync.notifyChange2(Uri.parse("content://com.example.clone.notes/items/7/tags"), null, false, 0);
        sync.notifyChange2(Uri.parse("content://com.example.clone.other/items/7"), null, false, 0);
        assertEquals("[content://com.example.clone.notes/items/7, content://com.example.clone.notes/items/7/tags]", tree.toString());
        assertEquals("[content://com.example.clone.notes/items/7]", leaf.toString());
        assertEquals("[content://com.example.clone.notes/items/7/tags]", self.toString());

        // a change of a parent reaches the observers below it; an unregistered observer hears nothing more
        sync.unregisterContentObserver2(treeObserver);
        sync.notifyChange2(Uri.parse("content://com.example.clone.notes/items"), null, false, 0);
        assertEquals(2, tree.size());
        assertEquals(2, leaf.size());
    }

    @Test
    public void syncSettingsAndRequestsAreReadBack() {
        SyncManager sync = SyncManager.getInstance();
        Account account = new Account("ann", "com.example.clone.account");
        String authority = "com.example.clone.notes";
        List<Integer> statusChanges = new ArrayList<>();
        ISyncStatusObserver listener = new ISyncStatusObserver.Stub() {
            @Override
            public void onStatusChanged(int which) {
                statusChanges.add(which);
            }
        };
        sync.addStatusChangeListener2(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, listener);

        assertFalse(sync.getSyncAutomatically2(account, authority));
        assertEquals(-1, sync.getIsSyncable2(account, authority));
        sync.setSyncAutomatically2(account, authority, true);
        sync.setIsSyncable2(account, authority, 1);
        assertTrue(sync.getSyncAutomatically2(account, authority));
        assertEquals(1, sync.getIsSyncable2(account, authority));
        assertEquals(2, statusChanges.size());
        sync.removeStatusChangeListener2(listener);
        sync.setMasterSyncAutomatically2(false);
        assertFalse(sync.getMasterSyncAutomatically2());
        sync.setMasterSyncAutomatically2(true);
        assertEquals(2, statusChanges.size());

        Bundle hourly = new Bundle();
        hourly.putString("kind", "hourly");
        sync.addPeriodicSync2(account, authority, hourly, 3600);
        sync.addPeriodicSync2(account, authority, new Bundle(), 86400);
        sync.addPeriodicSync2(account, authority, hourly, 1800);
        assertEquals(2, sync.getPeriodicSyncs2(account, authority).size());
        assertEquals(1800, sync.getPeriodicSyncs2(account, authority).get(1).period);
        sync.removePeriodicSync2(account, authority, new Bundle());
        assertEquals(1, sync.getPeriodicSyncs2(account, authority).size());
        assertEquals("hourly", sync.getPeriodicSyncs2(account, authority).get(0).extras.getString("kind"));

        // a requested sync stays pending until cancelled, whether asked by account and authority or by a request
        sync.requestSync2(account, authority, new Bundle());
        assertTrue(sync.isSyncPending2(account, authority));
        sync.cancelSync2(account, authority);
        assertFalse(sync.isSyncPending2(account, authority));
        SyncRequest once = new SyncRequest.Builder().syncOnce().setSyncAdapter(account, authority).setExtras(new Bundle()).build();
        sync.sync2(once);
        assertTrue(sync.isSyncPending2(account, authority));
        sync.cancelRequest2(once);
        assertFalse(sync.isSyncPending2(account, authority));
    }

    @Test
    public void theClonesNotifyReachesEachUriAndItsSyncsForAllAccountsGoToTheSystem() {
        List<String> heard = new ArrayList<>();
        SyncManager.getInstance().registerContentObserver2(Uri.parse("content://com.example.clone.notes/items"), true, observer(heard));
        Uri[] uris = {Uri.parse("content://com.example.clone.notes/items/1"), Uri.parse("content://com.example.clone.notes/items/2")};
        assertTrue(hooked("notifyChange", uris, null, false, 0, 0, 35, "com.example.clone"));
        assertEquals("[content://com.example.clone.notes/items/1, content://com.example.clone.notes/items/2]", heard.toString());

        // a null account means every account: the request and its cancel go on to the system
        assertFalse(hooked("requestSync", null, "com.example.clone.notes", new Bundle(), "com.example.clone"));
        assertFalse(hooked("cancelSync", null, "com.example.clone.notes", null));
    }

    /** whether the content service's hook answers the clone's call itself (Robolectric has no content service to hook, so its hooks are put by hand) */
    private static boolean hooked(String name, Object... args) {
        ContentHook handler = new ContentHook(RuntimeEnvironment.getApplication());
        handler.installHooks();
        MethodHook hook = ReflectionHelpers.<Map<String, MethodHook>>getField(handler, "hooks").get(name);
        for (Method m : IContentService.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return hook.beforeInvoke(null, m, args, RuntimeEnvironment.getApplication());
            }
        }
        throw new AssertionError(name);
    }

    private static IContentObserver observer(List<String> heard) {
        return new IContentObserver.Stub() {
            @Override
            public void onChange(boolean selfChange, Uri uri, int userId) {
                heard.add(uri.toString());
            }

            @Override
            public void onChangeEtc(boolean selfChange, Uri[] uris, int flags, int userId) {
            }
        };
    }
}
