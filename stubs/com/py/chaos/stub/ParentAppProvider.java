package com.py.chaos.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.py.chaos.parcel.VirtualDevice;

/**
 * Stand-in for the parent app's provider (the separate app at CRuntime.PARENT_PACKAGE that keeps each
 * clone's settings), registered at AccountFiles.uri where the program runs under Robolectric.
 * "initV2" answers with its VirtualDevice, unpaid unless a test sets it paid; "checkLock" compares the lock PIN that it keeps.
 */
public class ParentAppProvider extends ContentProvider {

    public static VirtualDevice device = new VirtualDevice();
    public static String lockPin;
    /** set by tests alone */
    public static boolean paid;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        if ("initV2".equals(method)) {
            Parcel p = Parcel.obtain();
            device.writeToParcel(p, 0);
            bundle.putByteArray("vd", p.marshall());
            p.recycle();
            bundle.putBoolean("iv", paid);
            bundle.putLong("et", 0L);
            bundle.putString("lan", "en");
            bundle.putInt("vpn", 0);
            return bundle;
        }
        if ("checkLock".equals(method)) {
            bundle.putBoolean("value", lockPin != null && extras != null && lockPin.equals(extras.getString("pwd")));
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
