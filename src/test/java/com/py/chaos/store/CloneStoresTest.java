package com.py.chaos.store;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;

import com.py.chaos.Device;
import com.py.chaos.host.activity.SettingsStore;
import com.py.chaos.host.download.CDownloadManagerService;
import com.py.chaos.host.ipc.ICActivityManager;
import com.py.chaos.host.ipc.ICLocationManager;
import com.py.chaos.host.ipc.ICPersistentStorage;
import com.py.chaos.host.location.CLocationManagerService;
import com.py.chaos.host.persistent.CPersistentStorageManagerService;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.ServiceCache;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CDownloadRequest;
import com.py.chaos.plug.manager.DownloadManager;
import com.py.chaos.plug.manager.LocationManager2;
import com.py.chaos.plug.manager.PlugManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A clone's location, downloads, persistent data and settings, served by the host and kept across a restart of each store. */
@RunWith(RobolectricTestRunner.class)
public class CloneStoresTest {

    @Before
    public void startClone() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
    }

    @Test
    public void cloneSeesTheHostsLocationOnlyWithThePermission() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setTime(1000);
        // the host service keeps the LocationManager of the start that made it (statics outlive a Robolectric test)
        Field held = CLocationManagerService.class.getDeclaredField("locationManager");
        held.setAccessible(true);
        shadowOf((LocationManager) held.get(CLocationManagerService.get())).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf((LocationManager) CRuntime.hostContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ICLocationManager host = LocationManager2.getInstance().bindDaemon();

        assertNull(host.getLastLocation(LocationManager.GPS_PROVIDER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(48.85, host.getLastLocation(LocationManager.GPS_PROVIDER).getLatitude(), 0);
        assertEquals(48.85, LocationManager2.getInstance().getLocation().getLatitude(), 0);

        // a newer location that a clone reported wins over the providers' fixes
        Location reported = new Location(LocationManager.GPS_PROVIDER);
        reported.setLatitude(1.5);
        reported.setTime(2000);
        LocationManager2.getInstance().setLastLocation2(reported);
        assertEquals(1.5, LocationManager2.getInstance().getLocation().getLatitude(), 0);
    }

    @Test
    public void downloadsAreListedKeptAndDroppedWhenTheSystemNoLongerHasThem() throws Exception {
        DownloadManager downloads = DownloadManager.getInstance();
        downloads.enqueue2(request(101));
        downloads.enqueue2(request(102));
        ArrayList<CDownloadRequest> listed = new ArrayList<>();
        int version = downloads.getDownloadConfig2(0, listed);
        assertEquals("[101, 102]", ids(listed));
        ArrayList<CDownloadRequest> unchanged = new ArrayList<>();
        assertEquals(version, downloads.getDownloadConfig2(version, unchanged));
        assertEquals(0, unchanged.size());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // no system download provider here: a restart keeps what the file holds
        listed.clear();
        new CDownloadManagerService().getDownloadConfig(0, listed);
        assertEquals("[101, 102]", ids(listed));
        // the system removed download 102: a restart drops it
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
        listed.clear();
        new CDownloadManagerService().getDownloadConfig(0, listed);
        assertEquals("[101]", ids(listed));
    }

    @Test
    public void persistentDataIsReadBackAndKeptAcrossARestart() throws Exception {
        ICPersistentStorage storage = (ICPersistentStorage) ServiceCache.getService(StubIntents.PERSISTENT_STORAGE_SERVICE);
        byte[] data = {1, 2, 3};

        assertEquals(3, storage.write(data));
        assertArrayEquals(data, storage.read());
        assertArrayEquals(data, new CPersistentStorageManagerService().read());
        storage.wipe();
        assertNull(new CPersistentStorageManagerService().read());
    }

    @Test
    public void settingsAreReadBackDeletedAndKeptAcrossARestart() throws Exception {
        PlugManager plug = PlugManager.getInstance();
        ICActivityManager host = plug.bindDaemon();
        host.putSettingsProviderValue(SettingsStore.TYPE_SECURE, "clone_key", "a");
        host.putSettingsProviderValue(3, "extra_key", "b");
        host.putSettingsProviderValue(3, "gone_key", "c");
        host.deleteSettingsProviderValue(3, "gone_key");

        assertEquals("a", plug.getSetting(SettingsStore.TYPE_SECURE, "clone_key"));
        assertEquals("b", plug.getSetting(3, "extra_key"));
        assertNull(plug.getSetting(3, "gone_key"));
        shadowOf(SettingsStore.getInstance().saveThread.getLooper()).idleFor(Duration.ofSeconds(5));
        SettingsStore restarted = new SettingsStore();
        assertEquals("a", restarted.get(SettingsStore.TYPE_SECURE, "clone_key"));
        assertEquals("b", restarted.get(3, "extra_key"));
        assertNull(restarted.get(3, "gone_key"));
    }

    private static CDownloadRequest request(long id) {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(id);
        parcel.setDataPosition(0);
        CDownloadRequest request = CDownloadRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return request;
    }

    private static String ids(ArrayList<CDownloadRequest> requests) {
        ArrayList<Long> ids = new ArrayList<>();
        for (CDownloadRequest request : requests) {
            ids.add(request.downloadId);
        }
        return ids.toString();
    }

    /** the system's download provider, which still has download 101 only; it numbers the downloads inserted from 201 and keeps the values of the last */
    public static class SystemDownloads extends ContentProvider {
        static long inserted = 200;
        public static ContentValues values;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{101L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            SystemDownloads.values = values;
            return ContentUris.withAppendedId(uri, ++inserted);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
