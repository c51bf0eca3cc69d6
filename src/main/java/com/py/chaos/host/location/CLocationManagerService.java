/*
 * Serves a location IPC interface on the host side. It answers last-known-location queries from
 * the system LocationManager, guarded by the host's location permissions, and it reads or replaces
 * the position kept in GnssHelper. get() creates one instance on first use and hands it back after
 * that. The constructor reads CRuntime.hostContext, so that context must be set before the first
 * call.
 */
package com.py.chaos.host.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.py.chaos.host.ipc.ICLocationManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.location.GnssHelper;

public class CLocationManagerService extends ICLocationManager.Stub {

    static CLocationManagerService instance;

    public static CLocationManagerService get() {
        if (instance == null) {
            instance = new CLocationManagerService();
        }
        return instance;
    }

    LocationManager locationManager;

    public CLocationManagerService() {
        locationManager = (LocationManager) CRuntime.hostContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastLocation(String provider) {
        // If the host holds neither fine nor coarse location permission, this returns null instead
        // of calling getLastKnownLocation, which would throw SecurityException.
        if (ContextCompat.checkSelfPermission(CRuntime.hostContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CRuntime.hostContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public Location getLocation() {
        return GnssHelper.getLocation(false, true);
    }

    @Override
    public void setLastLocation(Location location) {
        // Writes the caller's Location into GnssHelper's static field, so every caller in this
        // process sees it.
        GnssHelper.lastLocation = location;
    }
}
