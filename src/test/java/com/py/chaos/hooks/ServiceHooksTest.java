package com.py.chaos.hooks;

import android.app.IActivityTaskManager;
import android.app.IAlarmManager;
import android.bluetooth.IBluetoothManager;
import android.content.Context;
import android.content.IClipboard;
import android.content.pm.PermissionInfo;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.ISession;
import android.media.session.ISessionManager;
import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IRemoteCallback;
import android.os.Parcel;
import android.os.WorkSource;
import android.permission.IPermissionManager;
import android.service.persistentdata.IPersistentDataBlockService;
import android.service.persistentdata.PersistentDataBlockManager;
import android.view.IWindowManager;
import android.view.IWindowSession;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.py.chaos.Device;
import com.py.chaos.host.persistent.CPersistentStorageManagerService;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.hook.android.app.ActivityTaskHook;
import com.py.chaos.plug.hook.android.app.OplusActivityTaskHook;
import com.py.chaos.plug.proxy.BinderWrapper;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.stub.ParentAppProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ref.android.os.ServiceManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system services that the clone's own start hooks: a call on the hooked interface (from ServiceManager's cache)
 * reaches the service with the host's package name, or is answered by the hook. Robolectric's services answer
 * nothing, so a recording service is put behind each hook.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHooksTest {

    static final String HOST = "com.py.chaos";
    static final String CLONE = "com.example.clone";
    static final String ADDRESS = "02:00:00:12:34:56";

    /** the last arguments that the service behind a hook received, by method */
    final Map<String, Object[]> received = new HashMap<>();
    VirtualDevice parentDevice;

    @Before
    public void startInCloneProcess() throws Exception {
        parentDevice = ParentAppProvider.device;
        Parcel p = Parcel.obtain();
        p.writeInt(1); p.writeInt(0); p.writeInt(0); p.writeInt(0); p.writeString(ADDRESS);
        for (int i = 0; i < 6; i++) {
            p.writeInt(0);
        }
        p.setDataPosition(0);
        ParentAppProvider.device = VirtualDevice.CREATOR.createFromParcel(p);
        p.recycle();
        // the device's persistent data block service, which Robolectric lacks
        ShadowServiceManager.addBinderService("persistent_data_block", IPersistentDataBlockService.class,
                (IInterface) recorder(IPersistentDataBlockService.class));
        Device.launchClone();
        Device.enterCloneProcess();
    }

    @After
    public void restore() {
        ParentAppProvider.device = parentDevice;
    }

    @Test
    public void displayWindowSessionGetsTheHostsNameAndRefusesOverlays() throws Exception {
        IWindowSession session = hooked("window", IWindowManager.class).openSession(null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        params.packageName = CLONE;

        assertEquals(WindowManagerGlobal.ADD_STARTING_NOT_NEEDED, session.addToDisplay(null, params, 0, 0, 0, null, null, null, null, null));
        assertEquals(HOST, params.packageName);
        assertFalse(received.containsKey("addToDisplay"));
        assertNull("no graphicsstats service here: skipped", cache().get("graphicsstats"));

        // with overlay permission on Android 7, which has no application overlay type, the type is kept
        ShadowSettings.setCanDrawOverlays(true);
        CRuntime.SDK_INT = Build.VERSION_CODES.N_MR1;
        try {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE);
            session.addToDisplay(null, params, 0, 0, 0, null, null, null, null, null);
            assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) received.get("addToDisplay")[1]).type);
        } finally {
            CRuntime.SDK_INT = Build.VERSION.SDK_INT;
        }
    }

    @Test
    public void mediaSessionIsCreatedForTheHostAndItsControllerNamesTheHost() throws Exception {
        ISessionManager manager = hooked("media_session", ISessionManager.class);
        ISession session = manager.createSession(CLONE, null, "tag", null, 0);

        assertEquals(HOST, received.get("createSession")[0]);
        assertEquals(HOST, session.getController().getPackageName());
        assertTrue(manager.getSessions(null, 0).isEmpty());
    }

    @Test
    public void networkTetheringIsAnsweredSupportedWithoutTheService() throws Exception {
        int[] answer = {-1};
        hooked("tethering", ITetheringConnector.class).isTetheringSupported(CLONE, "tag", new IIntResultListener.Stub() {
            @Override
            public void onResult(int result) {
                answer[0] = result;
            }
        });

        assertEquals(0, answer[0]);
        assertFalse(received.containsKey("isTetheringSupported"));
    }

    @Test
    public void permissionAddIsAnsweredByTheHook() throws Exception {
        assertTrue(hooked("permissionmgr", IPermissionManager.class).addPermission(new PermissionInfo(), false));
        assertFalse(received.containsKey("addPermission"));
    }

    @Test
    public void bluetoothAddressIsTheParentDevices() throws Exception {
        assertEquals(ADDRESS, hooked("bluetooth_manager", IBluetoothManager.class).getAddress(null));
        assertFalse(received.containsKey("getAddress"));
    }

    @Test
    public void servicesClipboardCallsNameTheHost() throws Exception {
        IClipboard clipboard = hooked("clipboard", IClipboard.class);
        clipboard.setPrimaryClipAsPackage(null, CLONE, null, 0, 0, CLONE);
        clipboard.getPrimaryClip(CLONE, null, 0, 0);

        assertEquals(HOST, received.get("setPrimaryClipAsPackage")[1]);
        assertEquals(HOST, received.get("getPrimaryClip")[0]);
    }

    @Test
    public void appAlarmIsSetForTheHostWithoutWorkSourceAndOplusTasksAreSkipped() throws Exception {
        hooked("alarm", IAlarmManager.class).set(CLONE, 0, 0, 0, 0, 0, null, null, "tag", new WorkSource(), null);

        Object[] args = received.get("set");
        assertEquals(HOST, args[0]);
        assertNull(args[9]);
        assertNull("no OplusActivityTaskManager on Android 15", OplusActivityTaskHook.instance);
        // a vendor's task hook, as OplusActivityTaskHook makes it, leaves the base hook its name
        new ActivityTaskHook(CRuntime.hostContext, (IInterface) recorder(IActivityTaskManager.class), "activity_task_oppo");
        assertEquals("activity_task", ActivityTaskHook.instance.getServiceName());
        assertNull("no backup service here: skipped", cache().get("backup"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locationIsTheHostsNewestFixAndWhatTheCloneIsDeliveredIsKept() throws Exception {
        LocationManager device = (LocationManager) CRuntime.hostContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000));
        shadowOf(device).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000));
        ILocationManager location = hooked("location", ILocationManager.class);
        assertEquals(2000, location.getLastLocation(LocationManager.GPS_PROVIDER, null, CLONE, null).getTime());

        location.registerLocationListener(LocationManager.GPS_PROVIDER, null, (ILocationListener) recorder(ILocationListener.class), CLONE, null, "id");
        Object[] args = received.get("registerLocationListener");
        assertEquals(HOST, args[3]);
        // the device delivers a location to the listener it holds
        ((ILocationListener) args[2]).onLocationChanged(Collections.singletonList(fix(LocationManager.GPS_PROVIDER, 3000)), null);
        assertEquals(3000, ((List<Location>) received.get("onLocationChanged")[0]).get(0).getTime());
        assertEquals(3000, location.getLastLocation(LocationManager.GPS_PROVIDER, null, CLONE, null).getTime());
    }

    @Test
    public void locationListenerRegisteredAgainIsOneRegistrationWithTheDevice() throws Exception {
        ILocationManager location = hooked("location", ILocationManager.class);
        int[] delivered = {0};
        ILocationListener b = new ILocationListener.Stub() {
            @Override
            public void onLocationChanged(List<Location> locations, IRemoteCallback onCompleteCallback) {
                delivered[0]++;
            }

            @Override
            public void onProviderEnabledChanged(String provider, boolean enabled) {
            }

            @Override
            public void onFlushComplete(int requestCode) {
            }
        };
        // the device holds one registration for each listener it is handed, and delivers to each
        Set<Object> held = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            location.registerLocationListener(LocationManager.GPS_PROVIDER, null, b, CLONE, null, "id");
            held.add(received.get("registerLocationListener")[2]);
        }
        for (Object listener : held) {
            ((ILocationListener) listener).onLocationChanged(Collections.singletonList(fix(LocationManager.GPS_PROVIDER, 3000)), null);
        }
        assertEquals(1, delivered[0]);
        location.unregisterLocationListener(b);
        held.remove(received.get("unregisterLocationListener")[0]);
        assertTrue(held.isEmpty());
    }

    @Test
    public void persistentDataBlockIsTheHostsStorage() throws Exception {
        // the manager that the system makes from the service's binder in ServiceManager's cache
        PersistentDataBlockManager block = new PersistentDataBlockManager(hooked("persistent_data_block", IPersistentDataBlockService.class));
        byte[] data = {4, 5, 6, 7};

        assertEquals(4, block.write(data));
        assertArrayEquals(data, block.read());
        assertEquals(4, block.getDataBlockSize());
        assertArrayEquals(data, CPersistentStorageManagerService.get().read());
        assertFalse(received.containsKey("write"));
    }

    static Location fix(String provider, long time) {
        Location fix = new Location(provider);
        fix.setTime(time);
        return fix;
    }

    static Map<String, IBinder> cache() {
        return ServiceManager.sCache.get();
    }

    /** the hooked interface that the start put into ServiceManager's cache under name, with a recording service behind it */
    <T> T hooked(String name, Class<T> type) throws Exception {
        IInterface proxy = ((BinderWrapper) cache().get(name)).getProxy();
        Field base = ServiceProxyHandler.class.getDeclaredField("base");
        base.setAccessible(true);
        base.set(Proxy.getInvocationHandler(proxy), recorder(type));
        return type.cast(proxy);
    }

    /** a service that keeps its calls' arguments and answers the clone's name, a recording service or a default */
    Object recorder(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            received.put(m.getName(), args);
            Class<?> r = m.getReturnType();
            if (r == String.class) {
                return CLONE;
            }
            if (IInterface.class.isAssignableFrom(r)) {
                return recorder(r);
            }
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }
}
