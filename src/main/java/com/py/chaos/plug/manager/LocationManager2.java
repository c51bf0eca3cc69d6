/*
 * Forwards location reads and writes to the location service reached through ManagerBase.
 */
package com.py.chaos.plug.manager;

import android.location.Location;

import com.py.chaos.host.ipc.ICLocationManager;
import com.py.chaos.os.StubIntents;

public class LocationManager2 extends ManagerBase<ICLocationManager> {
    public LocationManager2() {
        super(StubIntents.LOCATION_SERVICE);
    }

    static LocationManager2 instance;

    public static LocationManager2 getInstance() {
        if (instance == null) {
            instance = new LocationManager2();
        }
        return instance;
    }

    /**
     * Catches any Exception, not only RemoteException, so a failing call yields null; the same
     * wide catch in setLastLocation2 turns failures into a no-op.
     */
    public Location getLocation() {
        try {
            return bindDaemon().getLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLastLocation2(Location location) {
        try {
            bindDaemon().setLastLocation(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
