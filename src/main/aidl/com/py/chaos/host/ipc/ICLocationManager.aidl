package com.py.chaos.host.ipc;

import android.location.Location;

interface ICLocationManager {
    Location getLastLocation(String provider);
    Location getLocation();
    void setLastLocation(in Location location);
}
