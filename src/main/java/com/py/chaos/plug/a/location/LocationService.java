package com.py.chaos.plug.a.location;

import android.content.Context;
import android.location.ILocationListener;
import android.location.Location;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import com.py.chaos.plug.manager.LocationManager2;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.location.ILocationManager;

/**
 * The clone's location calls go to the device as the host; its last location is the host's newest,
 * and the locations that the device delivers to its listeners are kept by the host.
 */
public class LocationService extends ServiceProxyHandler {

    /** the listener that the device holds for each of the clone's listeners */
    private final Map<IBinder, LocationListenerProxy> listeners = new HashMap<>();

    public LocationService(Context context) {
        super(context, ILocationManager.Stub.asInterface, Context.LOCATION_SERVICE);
    }

    public static void install(Context context) {
        new LocationService(context);
    }

    @Override
    public void installHooks() {
        hooks.put("getLastLocation", new GetLastLocationHook());
        hooks.put("getCurrentLocation", new ArgPkgHook(3));
        hooks.put("registerLocationListener", new RegisterListenerHook());
        hooks.put("unregisterLocationListener", new ListenerHook(0, true));
        hooks.put("requestListenerFlush", new ListenerHook(1, false));
        hooks.put("registerLocationPendingIntent", new ArgPkgHook(3));
        hooks.put("requestGeofence", new ArgPkgHook(2));
        hooks.put("registerGnssStatusCallback", new ArgPkgHook(1));
        hooks.put("registerGnssNmeaCallback", new ArgPkgHook(1));
        hooks.put("addGnssMeasurementsListener", new ArgPkgHook(2));
        hooks.put("addGnssNavigationMessageListener", new ArgPkgHook(1));
        hooks.put("addGnssAntennaInfoListener", new ArgPkgHook(1));
        hooks.put("addTestProvider", new ArgPkgHook(3));
        hooks.put("removeTestProvider", new ArgPkgHook(1));
        hooks.put("setTestProviderLocation", new ArgPkgHook(2));
        hooks.put("setTestProviderEnabled", new ArgPkgHook(2));
    }

    @Override
    public String getServiceName() {
        return Context.LOCATION_SERVICE;
    }

    private static class GetLastLocationHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            setResult(LocationManager2.getInstance().getLocation());
            return true;
        }
    }

    private class RegisterListenerHook extends ArgPkgHook {

        RegisterListenerHook() {
            super(3);
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            ILocationListener listener = (ILocationListener) args[2];
            LocationListenerProxy proxy = listeners.get(listener.asBinder());
            if (proxy == null) {
                proxy = new LocationListenerProxy(listener);
                listeners.put(listener.asBinder(), proxy);
            }
            args[2] = proxy;
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /** names to the device the listener that it holds for the clone's listener at the index (dropped when remove) */
    private class ListenerHook extends MethodHook {

        private final int index;
        private final boolean remove;

        ListenerHook(int index, boolean remove) {
            this.index = index;
            this.remove = remove;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IBinder listener = ((ILocationListener) args[index]).asBinder();
            LocationListenerProxy proxy = remove ? listeners.remove(listener) : listeners.get(listener);
            if (proxy != null) {
                args[index] = proxy;
            }
            return false;
        }
    }

    /** the clone's listener as the device holds it: each location delivered is kept by the host first */
    private static class LocationListenerProxy extends ILocationListener.Stub {

        private final ILocationListener listener;

        LocationListenerProxy(ILocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(List<Location> locations, IRemoteCallback onCompleteCallback) throws RemoteException {
            LocationManager2.getInstance().setLastLocation2(locations.get(locations.size() - 1));
            listener.onLocationChanged(locations, onCompleteCallback);
        }

        @Override
        public void onProviderEnabledChanged(String provider, boolean enabled) throws RemoteException {
            listener.onProviderEnabledChanged(provider, enabled);
        }

        @Override
        public void onFlushComplete(int requestCode) throws RemoteException {
            listener.onFlushComplete(requestCode);
        }
    }
}
