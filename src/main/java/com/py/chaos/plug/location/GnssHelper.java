package com.py.chaos.plug.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.py.chaos.os.CRuntime;

/**
 * Gives clones a location: the newest of the last location a clone reported and the
 * last fixes the host's location providers hold.
 */
public class GnssHelper {

    /** the last location a clone reported */
    public static Location lastLocation;

    /**
     * @param gpsOnly ask only the GPS provider, else GPS, network and passive
     * @param useLast let {@link #lastLocation} compete with the providers' fixes
     * @return the newest location found, or null
     */
    public static Location getLocation(boolean gpsOnly, boolean useLast) {
        Location best = useLast ? lastLocation : null;
        LocationManager lm = (LocationManager) CRuntime.hostContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return best;
        }
        String[] providers = gpsOnly ? new String[]{LocationManager.GPS_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission, or the provider does not exist here
            }
        }
        return best;
    }
}
