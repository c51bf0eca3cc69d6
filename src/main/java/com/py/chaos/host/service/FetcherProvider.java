package com.py.chaos.host.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.BundleCompat;

import com.py.chaos.host.accounts.CAccountManagerService;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.content.CContentService;
import com.py.chaos.host.download.CDownloadManagerService;
import com.py.chaos.host.ipc.ICServiceFetcher;
import com.py.chaos.host.ipc.IChaosManager;
import com.py.chaos.host.job.CJobSchedulerService;
import com.py.chaos.host.location.CLocationManagerService;
import com.py.chaos.host.notification.VNotificationManagerService;
import com.py.chaos.host.persistent.CPersistentStorageManagerService;
import com.py.chaos.host.pm.CPackageInstallerService;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.os.StubIntents;

import java.util.HashMap;
import java.util.Map;

/** The provider at ActionNames.FETCHER_AUTHORITY, in the host's process: call("init") hands out the service fetcher. */
public class FetcherProvider extends ContentProvider {

    private final ICServiceFetcher.Stub fetcher = new ICServiceFetcher.Stub() {
        private final Map<String, IBinder> services = new HashMap<>();

        @Override
        public synchronized IBinder getService(String name) {
            if (services.isEmpty()) {
                services.put(StubIntents.PACKAGE_SERVICE, CPackageManagerService.get());
                services.put(StubIntents.ACTIVITY_SERVICE, CActivityManagerService.get());
                services.put(StubIntents.ACCOUNT_SERVICE, CAccountManagerService.get());
                services.put(StubIntents.JOB_SERVICE, CJobSchedulerService.get());
                services.put(StubIntents.NOTIFICATION_SERVICE, VNotificationManagerService.get());
                services.put(StubIntents.LOCATION_SERVICE, CLocationManagerService.get());
                services.put(StubIntents.DOWNLOAD_SERVICE, CDownloadManagerService.get());
                services.put(StubIntents.PERSISTENT_STORAGE_SERVICE, CPersistentStorageManagerService.get());
                services.put(StubIntents.CONTENT_SERVICE, CContentService.get());
                services.put(StubIntents.INSTALLER_SERVICE, CPackageInstallerService.get());
                services.put(StubIntents.CHAOS_SERVICE, new IChaosManager.Stub() {
                });
            }
            return services.get(name);
        }
    };

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("init".equals(method)) {
            Bundle bundle = new Bundle();
            BundleCompat.putBinder(bundle, StubIntents.FETCHER_SERVICE, fetcher);
            return bundle;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
