package com.py.chaos.components;

import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.example.clone.EchoService;
import com.example.clone.PingReceiver;
import com.py.chaos.Device;
import com.py.chaos.plug.hook.android.app.ActivityManagerHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.plug.stub.PendingReceiverStub;
import com.py.chaos.plug.stub.ProviderStub;
import com.py.chaos.plug.stub.ServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** A clone's services, provider, receivers and PendingIntents, each through the hooked activity manager and the host's stubs. */
@RunWith(RobolectricTestRunner.class)
public class CloneComponentsTest {
    private static final String PKG = "com.example.clone";
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Connection extends IServiceConnection.Stub {
        IBinder service;

        public void connected(ComponentName name, IBinder service, boolean dead) {
            this.service = service;
        }
    }

    /** the clone's call of IActivityManager.name through the hook; the system's answer (Robolectric has none) is given */
    private Object call(String name, Object[] args, Object systemAnswer) throws Exception {
        ServiceProxyHandler handler = ReflectionHelpers.getStaticField(ActivityManagerHook.class, "instance");
        MethodHook hook = ReflectionHelpers.<Map<String, MethodHook>>getField(handler, "hooks").get(name);
        for (Method m : IActivityManager.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return hook.beforeInvoke(null, m, args, app) ? hook.getResult() : hook.afterInvoke(null, m, args, systemAnswer, app);
            }
        }
        throw new AssertionError(name);
    }

    private static void idleAll() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(20);
        }
    }

    private void broadcast(Intent intent) throws Exception {
        Object[] args = new Object[]{null, null, intent, null, null, 0, null, null, null, null, null, -1, null, false, false, 0};
        call("broadcastIntentWithFeature", args, null);
        app.sendBroadcast((Intent) args[2]);
        idleAll();
    }

    @Test
    public void aCloneUsesItsServiceProviderReceiverAndPendingIntent() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        ComponentName echo = new ComponentName(PKG, EchoService.class.getName());

        // startService: the stub intent goes to ServiceStub$P0, which runs the clone's onStartCommand
        Object[] start = {null, new Intent().setComponent(echo), null, false, PKG, null, 0};
        call("startService", start, null);
        int starts = EchoService.starts;
        ServiceController<ServiceStub.P0> stub = Robolectric.buildService(ServiceStub.P0.class, (Intent) start[1]).create().startCommand(0, 1);
        assertEquals(starts + 1, EchoService.starts);

        // bindService: the stub's binder reaches the clone's connection as the clone's own binder
        Connection connection = new Connection();
        Object[] bind = {null, null, new Intent().setComponent(echo), null, connection, 1L, PKG, 0};
        call("bindService", bind, 0);
        Intent bindIntent = (Intent) bind[2];
        ((IServiceConnection) bind[4]).connected(bindIntent.getComponent(), stub.get().onBind(bindIntent), false);
        EchoService service = ((EchoService.Echo) connection.service).service();
        assertEquals(EchoService.class, service.getClass());

        // getContentProvider: the hook turns the authority into its stub's; the system answers for the stub and the hook hands back the clone's provider
        Object[] provider = {null, PKG, "com.example.clone.data", 0, true};
        call("getContentProvider", provider, null);
        ContentProviderHolder holder = new ContentProviderHolder(app.getPackageManager().resolveContentProvider((String) provider[2], 0));
        holder.provider = Robolectric.setupContentProvider(ProviderStub.P0.class, (String) provider[2]).getIContentProvider();
        call("getContentProvider", new Object[]{null, PKG, "com.example.clone.data", 0, true}, holder);
        Cursor cursor = holder.provider.query(app.getAttributionSource(), Uri.parse("content://com.example.clone.data/items"), null, null, null);
        cursor.moveToFirst();
        assertEquals("/items", cursor.getString(0));

        // a broadcast of the action its manifest registers reaches PingReceiver through the host
        int received = PingReceiver.received.size();
        broadcast(new Intent("com.example.clone.PING"));
        assertEquals(received + 1, PingReceiver.received.size());
        assertEquals("com.example.clone.PING", PingReceiver.received.get(received).getAction());

        // a broadcast PendingIntent goes to PendingReceiverStub, which sends the clone's intent on to PingReceiver
        Intent ping = new Intent("com.example.clone.PING").setComponent(new ComponentName(PKG, PingReceiver.class.getName())).putExtra("n", 7);
        Object[] sender = {1, PKG, null, null, null, 0, new Intent[]{ping}, null, PendingIntent.FLAG_IMMUTABLE, null, 0};
        call("getIntentSenderWithFeature", sender, null);
        new PendingReceiverStub().onReceive(app, new Intent(((Intent[]) sender[6])[0]));
        idleAll();
        assertEquals(received + 2, PingReceiver.received.size());
        assertEquals(7, PingReceiver.received.get(received + 1).getIntExtra("n", 0));

        // an action that the host keeps for itself is not delivered, even to the clone's own receiver
        broadcast(new Intent("stub.action.other").setComponent(new ComponentName(PKG, PingReceiver.class.getName())));
        assertEquals(received + 2, PingReceiver.received.size());
    }
}
