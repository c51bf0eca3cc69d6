/*
 * Receives start and bind requests that carry a wrapped target service. It makes sure the plug
 * process client exists, then drives the target Service object through ServiceManager2 records.
 * Both paths parse the stub intent, call ensurePlugLoaded, and register this stub with
 * ServiceManager2 once. They act on the record only when the target's process name matches this
 * process's plug process name. A successful bind returns a BindServiceProxy that carries the
 * component and the target's binder, with an IdentityBinder put in place for account
 * authenticators. P0 to P49 are fifty subclasses with no behavior of their own.
 */
package com.py.chaos.plug.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.filter.AllowedActions;
import com.py.chaos.host.service.IBindServiceProxy;
import com.py.chaos.host.service.ServiceManager2;
import com.py.chaos.host.service.ServiceRecord;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.util.PackerDetector;

import java.util.HashMap;
import java.util.Map;

public class ServiceStub extends Service {
    private static final String TAG = ServiceStub.class.getSimpleName();
    /**
     * Guards setService so it runs once per stub instance, whichever of onCreate, onBind or
     * onStartCommand comes first.
     */
    boolean registered = false;

    private void registerHost() {
        if (!registered) {
            registered = true;
            ServiceManager2.getInstance().setService(this);
        }
    }

    /**
     * Returns false only when PlugManager reports a negative pid. If a client already exists, it
     * returns true without comparing that client to info.
     */
    public boolean ensurePlugLoaded(StubIntents.StubInfo info) {
        if (PlugClient.get() == null) {
            PlugManager plugManager = PlugManager.getInstance();
            // The cast assumes the parsed component is a service. The launch info is built from
            // that service info and the target intent.
            int cPid = plugManager.startPluginProcess(info.componentInfo.packageName, info.componentInfo.processName, true, ComponentHelper.getServiceLaunchInfo((ServiceInfo) info.componentInfo, info.intent));
            if (cPid >= 0) {
                PlugClient.create(cPid, info.componentInfo.packageName, info.componentInfo.processName);
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) return null;
        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(intent);
        if (stubInfo == null) {
            return null;
        }
        // When the plug process cannot start, this stub stops itself and binds nothing.
        if (!ensurePlugLoaded(stubInfo)) {
            stopSelf();
            return null;
        }
        registerHost();

        // A target in another process gets a null binder here, while onStartCommand passes such
        // intents on to handleIntent.
        if (!TextUtils.equals(stubInfo.componentInfo.processName, PlugClient.getPlugProcessName())) {
            return null;
        }
        IBinder binder = null;
        ServiceRecord record = ServiceManager2.getInstance().getOrCreateRecord(stubInfo.componentName, true);
        // Binding goes ahead only if ServiceManager2 has a nonzero activity time for the component
        // or the record already holds a service. Otherwise the stub returns null.
        if (ServiceManager2.getInstance().getActivityTime(stubInfo.componentName) != 0 || record.isAttached()) {
            if (!record.isAttached()) {
                try {
                    // On failure the record stays detached, so the attached check below skips the
                    // bind.
                    Service service = ServiceManager2.getInstance().createService((ServiceInfo) stubInfo.componentInfo, stubInfo.componentName, record);
                    record.setService(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (record.isAttached()) {
                try {
                    // The target's own class loader is set on the intent so that its parcelable
                    // extras can be read.
                    stubInfo.intent.setExtrasClassLoader(record.getService().getClassLoader());
                    // The stub intent's type is passed as the binding key. onUnbind passes the
                    // same value to unbindService.
                    IBinder serviceInterface = record.bind(intent.getType(), stubInfo.intent);
                    // The binding count rises only after bind returns without throwing.
                    record.incrementBindingCount();
                    binder = new BindServiceProxy(stubInfo.componentName, serviceInterface).asBinder();
                } catch (Exception e) {
                    // a failed bind leaves the binder null
                }
            }
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerHost();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android delivers a null intent when it restarts a service. Such a call is dropped
        // without sticky restart.
        if (intent == null) return START_NOT_STICKY;

        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(intent);
        if (stubInfo == null) return START_NOT_STICKY;
        if (!ensurePlugLoaded(stubInfo)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        registerHost();
        String action = stubInfo.intent != null ? stubInfo.intent.getAction() : null;
        // Actions with this prefix go through only if AllowedActions accepts them. All other
        // actions skip the prefix check.
        if (action != null && action.startsWith("com.google.android.chimera") && !AllowedActions.isAllowed(action)) {
            return Service.START_NOT_STICKY;
        }
        if (!TextUtils.equals(stubInfo.componentInfo.processName, PlugClient.getPlugProcessName())) {
            // The intent belongs to another process's service, so ServiceManager2 takes it and
            // nothing starts here.
            ServiceManager2.getInstance().handleIntent(stubInfo.intent);
            return Service.START_NOT_STICKY;
        }
        ServiceRecord record = ServiceManager2.getInstance().getOrCreateRecord(stubInfo.componentName, true);
        if (!record.isAttached()) {
            try {
                record.setService(ServiceManager2.getInstance().createService((ServiceInfo) stubInfo.componentInfo, stubInfo.componentName, record));
            } catch (Exception e) {
                // the record stays detached and the start is dropped below
            }
        }
        if (record.isAttached()) {
            // The record is marked started and its start id is bumped before the call. The target
            // sees the record's start id, not the stub's startId.
            record.setStarted(true);
            record.incrementStartId();
            // For a packed app, the named sealing service is attached and counted, but its
            // onStartCommand is not called.
            if (PackerDetector.isPacked() //是加固应用
                    && "com.inka.appsealing.AppSealingIPService".equals(record.getService().getClass().getCanonicalName())) {
                return Service.START_NOT_STICKY;
            }
            Service service = record.getService();
            stubInfo.intent.setExtrasClassLoader(record.getService().getClassLoader());
            int res = service.onStartCommand(stubInfo.intent, flags, record.getStartId());
            // sticky plug services are redelivered with their intent
            if (res == Service.START_STICKY) {
                res = Service.START_REDELIVER_INTENT;
            }
            // Any result other than START_STICKY passes through unchanged.
            return res;
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding happens only when a client exists and the intent parses. Returning false means
        // Android never calls onRebind on this stub.
        if (PlugClient.get() != null) {
            if (intent != null) {
                StubIntents.StubIntent stubIntent = StubIntents.parseStubIntentRecord(intent);
                if (stubIntent != null) {
                    ServiceManager2.getInstance().unbindService(intent.getType(), stubIntent.component, stubIntent.intent);
                }
            }
        }
        return false;
    }

    static class BindServiceProxy extends IBindServiceProxy.Stub {
        /**
         * Maps an interface descriptor to a wrapper factory. The static block below fills it once,
         * with only the account authenticator entry.
         */
        private static Map<String, BinderWrapper> proxyFactories = new HashMap<>();

        static {
            addAccountServiceProxy();
        }

        private static void addAccountServiceProxy() {
            proxyFactories.put("android.accounts.IAccountAuthenticator", new AccountServiceProxyFactory());
        }

        static class AccountServiceProxyFactory implements BinderWrapper {
            @Override
            public Binder wrap(Binder local) {
                // The authenticator's transactions then see the system uid as their caller.
                return new IdentityBinder(Process.SYSTEM_UID, local);
            }
        }

        private ComponentName component;
        private IBinder binder;

        public BindServiceProxy(ComponentName name, IBinder localBinder) {
            component = name;
            binder = localBinder;
            // Only local Binder objects can be wrapped, and the lookup is by their interface
            // descriptor. Remote proxies and unlisted descriptors are kept as is.
            if (localBinder != null && localBinder instanceof Binder) {
                Binder local = (Binder) localBinder;
                BinderWrapper wrapper = proxyFactories.get(local.getInterfaceDescriptor());
                if (wrapper != null) {
                    binder = wrapper.wrap(local);
                }
            }
        }

        @Override
        public ComponentName getServiceComponent() {
            return component;
        }

        @Override
        public IBinder getServiceInterface() {
            return binder;
        }
    }

    private interface BinderWrapper {
        Binder wrap(Binder local);
    }

    // Forwards transactions to the target under a fixed calling identity (uid in the high word, own pid in the low word)
    private static class IdentityBinder extends Binder {
        /**
         * Example: uid 1000 and pid 4321 give (1000 << 32) | 4321 = 4294967300321.
         */
        private long callingToken;
        private Binder target;

        public IdentityBinder(int uid, Binder binder) {
            this.callingToken = (((long) uid) << 32) | Process.myPid();
            this.target = binder;
        }

        @Override
        public void attachInterface(IInterface owner, String descriptor) {
            // Interface registration and lookup go to the target. In-process callers of
            // queryLocalInterface get the target's object directly, without the identity swap.
            target.attachInterface(owner, descriptor);
        }

        @Override
        public String getInterfaceDescriptor() {
            return target.getInterfaceDescriptor();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The real caller identity is saved first. transact on a local Binder runs in this
            // thread, so the target reads the installed token. The finally block puts the saved
            // identity back for the rest of the thread.
            final long token = clearCallingIdentity();
            try {
                Binder.restoreCallingIdentity(callingToken);
                return target.transact(code, data, reply, flags);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return target.queryLocalInterface(descriptor);
        }
    }

    /**
     * P0 to P49 only inherit from this class. Each is a separate class that can be declared as its
     * own service.
     */
    public static class P0 extends ServiceStub {
    }

    public static class P1 extends ServiceStub {
    }

    public static class P2 extends ServiceStub {
    }

    public static class P3 extends ServiceStub {
    }

    public static class P4 extends ServiceStub {
    }

    public static class P5 extends ServiceStub {
    }

    public static class P6 extends ServiceStub {
    }

    public static class P7 extends ServiceStub {
    }

    public static class P8 extends ServiceStub {
    }

    public static class P9 extends ServiceStub {
    }

    public static class P10 extends ServiceStub {
    }

    public static class P11 extends ServiceStub {
    }

    public static class P12 extends ServiceStub {
    }

    public static class P13 extends ServiceStub {
    }

    public static class P14 extends ServiceStub {
    }

    public static class P15 extends ServiceStub {
    }

    public static class P16 extends ServiceStub {
    }

    public static class P17 extends ServiceStub {
    }

    public static class P18 extends ServiceStub {
    }

    public static class P19 extends ServiceStub {
    }

    public static class P20 extends ServiceStub {
    }

    public static class P21 extends ServiceStub {
    }

    public static class P22 extends ServiceStub {
    }

    public static class P23 extends ServiceStub {
    }

    public static class P24 extends ServiceStub {
    }

    public static class P25 extends ServiceStub {
    }

    public static class P26 extends ServiceStub {
    }

    public static class P27 extends ServiceStub {
    }

    public static class P28 extends ServiceStub {
    }

    public static class P29 extends ServiceStub {
    }

    public static class P30 extends ServiceStub {
    }

    public static class P31 extends ServiceStub {
    }

    public static class P32 extends ServiceStub {
    }

    public static class P33 extends ServiceStub {
    }

    public static class P34 extends ServiceStub {
    }

    public static class P35 extends ServiceStub {
    }

    public static class P36 extends ServiceStub {
    }

    public static class P37 extends ServiceStub {
    }

    public static class P38 extends ServiceStub {
    }

    public static class P39 extends ServiceStub {
    }

    public static class P40 extends ServiceStub {
    }

    public static class P41 extends ServiceStub {
    }

    public static class P42 extends ServiceStub {
    }

    public static class P43 extends ServiceStub {
    }

    public static class P44 extends ServiceStub {
    }

    public static class P45 extends ServiceStub {
    }

    public static class P46 extends ServiceStub {
    }

    public static class P47 extends ServiceStub {
    }

    public static class P48 extends ServiceStub {
    }

    public static class P49 extends ServiceStub {
    }
}
