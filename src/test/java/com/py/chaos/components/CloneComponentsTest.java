package com.py.chaos.components;

import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Downloads;

import com.example.clone.DataProvider;
import com.example.clone.EchoService;
import com.example.clone.PingReceiver;
import com.py.chaos.Device;
import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.notification.VNotificationManagerService;
import com.py.chaos.host.pm.CPendingResultInfo;
import com.py.chaos.host.service.ServiceManager2;
import com.py.chaos.host.service.ServiceRecord;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CDownloadRequest;
import com.py.chaos.parcel.OriNotification;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.hook.android.app.ActivityManagerHook;
import com.py.chaos.plug.manager.DownloadManager;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.plug.stub.PendingReceiverStub;
import com.py.chaos.plug.stub.ProviderStub;
import com.py.chaos.plug.stub.ServiceStub;
import com.py.chaos.store.CloneStoresTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** A clone's services, provider, receivers, downloads and PendingIntents, each through the hooked activity manager and the host's stubs. */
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

    /** the intent that the clone's broadcast of intent goes out as */
    private Intent sent(Intent intent) throws Exception {
        Object[] args = new Object[]{null, null, intent, null, null, 0, null, null, null, null, null, -1, null, false, false, 0};
        call("broadcastIntentWithFeature", args, null);
        return (Intent) args[2];
    }

    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(sent(intent));
        idleAll();
    }

    private Object loadedApk() {
        return ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
    }

    /** the clone registers receiver at run time: the dispatcher that its LoadedApk makes goes through the hook */
    private IIntentReceiver register(BroadcastReceiver receiver, String action) throws Exception {
        IIntentReceiver dispatcher = ReflectionHelpers.callInstanceMethod(loadedApk(), "getReceiverDispatcher", from(BroadcastReceiver.class, receiver),
                from(Context.class, app), from(Handler.class, new Handler(Looper.getMainLooper())), from(Instrumentation.class, null), from(boolean.class, true));
        call("registerReceiverWithFeature", new Object[]{null, PKG, null, null, dispatcher, new IntentFilter(action), null, 0, 0}, null);
        return dispatcher;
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
        // an intent that names no service and comes without its ServiceInfo gets no stub intent
        assertNull(StubIntents.createServiceIntent(0, new Intent("com.example.clone.ECHO"), null));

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
        // a lookup on another thread between the hook's two halves leaves this one the clone's provider
        MethodHook lookups = ReflectionHelpers.<Map<String, MethodHook>>getField(ReflectionHelpers.getStaticField(ActivityManagerHook.class, "instance"), "hooks").get("getContentProvider");
        Object[] lookup = {null, PKG, "com.example.clone.data", 0, true};
        lookups.beforeInvoke(null, null, lookup, app);
        Thread other = new Thread(() -> lookups.beforeInvoke(null, null, new Object[]{null, PKG, "media", 0, true}, app));
        other.start();
        other.join();
        lookups.afterInvoke(null, null, lookup, holder, app);
        assertEquals("com.example.clone.data", holder.info.authority);
        Cursor cursor = holder.provider.query(app.getAttributionSource(), Uri.parse("content://com.example.clone.data/items"), null, null, null);
        cursor.moveToFirst();
        assertEquals("/items", cursor.getString(0));

        // a broadcast of the action its manifest registers reaches PingReceiver through the host
        int received = PingReceiver.received.size();
        broadcast(new Intent("com.example.clone.PING"));
        assertEquals(received + 1, PingReceiver.received.size());
        assertEquals("com.example.clone.PING", PingReceiver.received.get(received).getAction());
        assertEquals(0, ((Map<?, ?>) ReflectionHelpers.getStaticField(CPendingResultInfo.class, "RESULTS")).size());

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

        // a stopped clone is answered no provider
        ReflectionHelpers.setStaticField(PlugClient.class, "stoped", true);
        try {
            assertNull(call("getContentProvider", new Object[]{null, PKG, "com.example.clone.data", 0, true}, null));
        } finally {
            ReflectionHelpers.setStaticField(PlugClient.class, "stoped", false);
        }

        // a stub uri that an outer app asks for reaches the clone's provider with its encoded path and its query
        Robolectric.setupContentProvider(DataProvider.class, "com.example.clone.data");
        Uri stubUri = ComponentHelper.convertUri(Uri.parse("content://com.example.clone.data/a%3Fb?n=1"));
        cursor = Robolectric.setupContentProvider(ProviderStub.P1.class, stubUri.getAuthority()).query(stubUri, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("/a?b n=1", cursor.getString(0) + " " + cursor.getString(1));

        // a receiver that outlasts the host's nine seconds: the host finishes its broadcast, the clone's late finish is no second one
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        CActivityManagerService.get().onReceive(new ComponentName(PKG, PingReceiver.class.getName()), PKG, new CPendingResultInfo(result),
                new Intent("com.example.clone.PING"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CAMS-PendingREsult")) {
                shadowOf(looper).idle();
            }
        }
        assertTrue(shadowOf(result).getFuture().isDone());
        idleAll();
        assertEquals(received + 3, PingReceiver.received.size());

        // a process that the manifest names by its shorthand is one stub process, however often its components ask for it
        int remote = CActivityManagerService.get().getProcessVPid(PKG, ":remote", true, null);
        assertTrue(remote > 0);
        assertEquals(remote, CActivityManagerService.get().getProcessVPid(PKG, ":remote", true, null));

        // a foreground service that stops and is destroyed takes its notification away with it
        ComponentName sync = new ComponentName(PKG, "com.example.clone.SyncJob");
        ServiceRecord record = ServiceManager2.getInstance().getOrCreateRecord(sync, true);
        record.setService(new EchoService());
        ServiceManager2.getInstance().postForeground(sync, true, 5, new Notification(), false);
        idleAll();
        Map<OriNotification, ?> notifications = ReflectionHelpers.getField(VNotificationManagerService.get(), "notifications");
        assertTrue(notifications.containsKey(new OriNotification(PKG, 5, null)));
        Class<?> stop = Class.forName(ServiceManager2.class.getName() + "$StopRequest");
        ReflectionHelpers.callInstanceMethod(ServiceManager2.getInstance(), "stopService", from(stop, ReflectionHelpers.callConstructor(stop,
                from(ServiceRecord.class, record), from(ComponentName.class, sync))));
        assertFalse(notifications.containsKey(new OriNotification(PKG, 5, null)));
    }

    @Test
    public void aReceiverTheCloneRegistersGetsItsBroadcastsWithTheirExtrasUntilItUnregisters() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        PingReceiver receiver = new PingReceiver();
        int received = PingReceiver.received.size();
        IIntentReceiver registered = register(receiver, "com.example.clone.HELLO");

        // the device hands the registered dispatcher what the hook sent
        registered.performReceive(sent(new Intent("com.example.clone.HELLO").putExtra("who", "dan").putExtra("n", 4)), 0, null, null, false, false, 0);
        registered.performReceive(sent(new Intent("com.example.clone.HELLO").putExtra("who", "eve").putExtra("n", 5)), 0, null, null, false, false, 0);
        idleAll();
        assertEquals(received + 2, PingReceiver.received.size());
        assertEquals("dan", PingReceiver.received.get(received).getStringExtra("who"));
        assertEquals(4, PingReceiver.received.get(received).getIntExtra("n", 0));
        assertEquals("eve", PingReceiver.received.get(received + 1).getStringExtra("who"));
        assertEquals(5, PingReceiver.received.get(received + 1).getIntExtra("n", 0));

        // unregistering by its own receiver finds the dispatcher; then the host has no receiver for the action and nothing arrives
        IIntentReceiver unregistered = ReflectionHelpers.callInstanceMethod(loadedApk(), "forgetReceiverDispatcher", from(Context.class, app), from(BroadcastReceiver.class, receiver));
        call("unregisterReceiver", new Object[]{unregistered}, null);
        Intent after = sent(new Intent("com.example.clone.HELLO").putExtra("who", "fay"));
        registered.performReceive(after, 0, null, null, false, false, 0);
        idleAll();
        assertSame(registered, unregistered);
        assertFalse(after.hasExtra("stub.intent"));
        assertEquals(received + 2, PingReceiver.received.size());

        // a package broadcast about the clone gives the uid that the clone runs under
        IIntentReceiver packages = register(new PingReceiver(), Intent.ACTION_PACKAGE_ADDED);
        packages.performReceive(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)).putExtra(Intent.EXTRA_UID, 12345), 0, null, null, false, false, 0);
        idleAll();
        assertEquals(android.os.Process.myUid(), PingReceiver.received.get(received + 2).getIntExtra(Intent.EXTRA_UID, 0));
    }

    @Test
    public void aClonesDownloadsAreRecordedAndOnlyTheirCompletionReachesIt() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        // the clone's DownloadManager inserts its downloads into the downloads provider that it acquired through the hook
        ContentProviderHolder holder = new ContentProviderHolder(new ProviderInfo());
        holder.provider = Robolectric.setupContentProvider(CloneStoresTest.SystemDownloads.class, "downloads").getIContentProvider();
        call("getContentProvider", new Object[]{null, PKG, "downloads", 0, true}, holder);
        Uri table = Uri.parse("content://downloads/my_downloads");
        // the device's provider reads each call in a binder transaction of its own
        Binder.setIsDirectlyHandlingTransactionOverride(true);
        long first = ContentUris.parseId(holder.provider.insert(app.getAttributionSource(), table, new ContentValues(), null));
        // as DownloadManager.enqueue does, the values name the clone's package as the one to notify; the device keeps only the caller's, the host's
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, PKG);
        long second = ContentUris.parseId(holder.provider.insert(app.getAttributionSource(), table, values, null));
        Binder.setIsDirectlyHandlingTransactionOverride(false);
        assertEquals("com.py.chaos", CloneStoresTest.SystemDownloads.values.getAsString(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE));
        ArrayList<CDownloadRequest> recorded = new ArrayList<>();
        DownloadManager.getInstance().getDownloadConfig2(0, recorded);
        assertEquals(2, recorded.size());
        assertEquals(first, recorded.get(0).downloadId);
        assertEquals(second, recorded.get(1).downloadId);

        // the device's DOWNLOAD_COMPLETE reaches the clone's receiver for its own download only
        Intent own = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, second);
        Intent other = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 999L);
        ComponentName chaos = new ComponentName(app, PingReceiver.class);
        assertSame(own, DownloadManager.getInstance().bindDaemon().interceptDownloadComplete(own, chaos));
        assertNull(DownloadManager.getInstance().bindDaemon().interceptDownloadComplete(other, chaos));
        int received = PingReceiver.received.size();
        IIntentReceiver receiver = register(new PingReceiver(), android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver.performReceive(own, 0, null, null, false, false, 0);
        receiver.performReceive(other, 0, null, null, false, false, 0);
        idleAll();
        assertEquals(received + 1, PingReceiver.received.size());
        assertEquals(second, PingReceiver.received.get(received).getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1));
    }
}
