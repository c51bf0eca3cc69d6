/*
 * Keeps the in-process bookkeeping for plugin services hosted here. It instantiates and attaches
 * plugin Service objects. It keeps one ServiceRecord and one RunningServiceInfo per ComponentName.
 * It tracks which remote clients hold which connection binders on each component. Bind, unbind,
 * foreground and stop requests are posted as messages to a handler on the main looper, which runs
 * them in posting order, while running infos, activity times, connection proxies and interceptors
 * are guarded by their own locks. A service is destroyed only once it is not started, its record's
 * binding count is zero and no client binding set names it; when the last record goes, the host
 * Service stops itself.
 */
package com.py.chaos.host.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.py.chaos.host.activity.IServiceConnectionProxy;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.IPlugClient;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.manager.NotificationProxy;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.util.PackageNameHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityThread;
import ref.android.app.ContextImpl;
import ref.android.app.LoadedApk;

public class ServiceManager2 {

    /**
     * Lazily created singleton; getInstance creates it under the class lock.
     */
    public static ServiceManager2 instance;
    /**
     * Matcher on component and interface descriptor mapped to the wrapper wrapBinder applies; when
     * several matchers fit, HashMap iteration order decides which wrapper is returned.
     */
    private Map<ServiceMatcher, BinderWrapper> interceptors = new HashMap<>();
    /**
     * One proxy per system IServiceConnection, so repeated binds with the same connection get the
     * same proxy until removeProxy drops it.
     */
    private HashMap<IServiceConnection, IServiceConnectionProxy> connectionProxies = new HashMap<>();
    /**
     * One record per live plugin service component; getOrCreateRecord adds entries and stopService
     * removes them when it destroys the service.
     */
    private Map<ComponentName, ServiceRecord> records = new HashMap<>();
    /**
     * Infos handed out by getRunningServices; foreground and last activity time are refreshed on
     * every foreground change.
     */
    private Map<ComponentName, ActivityManager.RunningServiceInfo> runningInfos = new HashMap<>();
    /**
     * Last activity time per component, cleared when the service is destroyed; getActivityTime
     * falls back to 1 when absent.
     */
    private Map<ComponentName, Long> activityTimes = new HashMap<>();
    /**
     * Client binder (IPlugClient.asBinder) to component to the set of connection binders that
     * client holds on it. Example: client A binding c1 and c2 to X gives {A: {X: {c1, c2}}}, and
     * binding c1 again changes nothing.
     */
    private Map<IBinder, Map<ComponentName, Set<IBinder>>> clientBindings = new HashMap<>();
    /**
     * Message codes: 1 stop, 2 foreground, 4 bind, 5 unbind, 6 dead client.
     */
    public ServiceHandler handler = new ServiceHandler(Looper.getMainLooper());

    /**
     * Components currently in foreground; updateForeground derives hasForeground from whether this
     * is empty.
     */
    private Set<ComponentName> foregroundServices = new HashSet<>();
    /**
     * Each client is registered on its first binding so its death reaches onCallbackDied.
     */
    private CallbackList callbacks = new CallbackList();

    public static ServiceManager2 getInstance() {
        synchronized (ServiceManager2.class) {
            if (instance == null) {
                instance = new ServiceManager2();
            }

            return instance;
        }
    }

    /**
     * Receives the caller's context and class loader from resolveContext and returns the binder to
     * deliver to the connection in place of the real one.
     */
    public interface BinderWrapper {
        IBinder wrap(Context context, ClassLoader classLoader, IBinder binder);
    }

    /**
     * Sums every client's set size for this component; zero means no client still holds a
     * connection. Example: A holds {c1, c2} and B holds {c3} on X, giving 3.
     */
    private int countBindings(ComponentName componentName) {
        int count = 0;
        for (Map<ComponentName, Set<IBinder>> mapping : clientBindings.values()) {
            Set<IBinder> bindings = mapping.get(componentName);
            if (bindings != null) {
                count += bindings.size();
            }
        }

        return count;
    }

    /**
     * Reads the LoadedApk.ServiceDispatcher behind the proxy's InnerConnection through its weak
     * reference and returns the context and connection class loader stored there; if the
     * reference, dispatcher, context or connection is gone, uses the initial Application of the
     * current ActivityThread and its class loader.
     */
    private Pair<Context, ClassLoader> resolveContext(IServiceConnectionProxy conn) {
        //resolve proxy context
        WeakReference ref = LoadedApk.ServiceDispatcher.InnerConnection.mDispatcher.get(conn.mConn);
        if (ref != null) {
            Object dispatcher = ref.get();
            if (dispatcher != null) {
                Context context = LoadedApk.ServiceDispatcher.mContext.get(dispatcher);
                ServiceConnection sc = LoadedApk.ServiceDispatcher.mConnection.get(dispatcher);
                if (context != null && sc != null) {
                    // The class loader of the app's ServiceConnection class, so a wrapper can load
                    // types visible to the binding code.
                    return new Pair<>(context, sc.getClass().getClassLoader());
                }
            }
        }

        Application application = ActivityThread.mInitialApplication.get(CRuntime.activityThread);
        return new Pair<>(application, application.getClassLoader());
    }

    /**
     * Touches the record, updates its flag and foregroundServices, and removes the component's
     * notification when leaving foreground, then mirrors flag and last active time into the
     * running info. It never posts a notification; stopService calls it with false during
     * teardown.
     */
    private void updateForeground(ComponentName componentName, ServiceRecord record, boolean foreground, int notificationId, Notification notification) {
        record.touch();
        record.foreground = foreground;
        if (record.foreground) {
            foregroundServices.add(componentName);
        } else {
            foregroundServices.remove(componentName);
            NotificationProxy.getInstance().removeNotification2(componentName);
        }

        // hasForeground is only recomputed while the host service is set; it is true while any
        // component is in foregroundServices.
        if (service != null) {
            boolean has = foregroundServices.size() != 0;
            if (hasForeground != has) {
                hasForeground = has;
            }
        }

        synchronized (records) {
            ActivityManager.RunningServiceInfo info = runningInfos.get(componentName);
            if (info != null) {
                info.foreground = record.foreground;
                info.lastActivityTime = record.lastActiveTime;
            }
        }
    }

    /**
     * Whether any component was in foreground, as last computed by updateForeground.
     */
    boolean hasForeground;

    /**
     * Handles a posted foreground request. On true it posts a stub notification for the
     * component's package with the given id and notification, tagged with the component and this
     * process's PlugClient binder; on false it removes the component's notification. Then it
     * updates foregroundServices and the running info, but not hasForeground.
     */
    private void applyForeground(ComponentName componentName, ServiceRecord record, boolean foreground, int notificationId, Notification notification, boolean removeNotification) {
        record.touch();
        record.foreground = foreground;
        if (record.foreground) {
            NotificationProxy.getInstance().createStubNotification2(componentName.getPackageName(), notificationId, null, notification, componentName, PlugClient.get().asBinder());
        } else {
            NotificationProxy.getInstance().removeNotification2(componentName);
        }
        if (record.foreground) {
            foregroundServices.add(componentName);
        } else {
            foregroundServices.remove(componentName);
        }

        synchronized (runningInfos) {
            ActivityManager.RunningServiceInfo info = runningInfos.get(componentName);
            if (info != null) {
                info.foreground = record.foreground;
                info.lastActivityTime = record.lastActiveTime;
            }
        }
    }

    /**
     * Recounts client bindings per component, then collects records that have a service, are not
     * started, have a record binding count of zero and have no client bindings. Stops run after
     * the loop because stopService removes entries from records, which would break the entrySet
     * iteration with a ConcurrentModificationException.
     */
    private void stopUnboundServices() {
        Map<ComponentName, Integer> bindingCounts = new HashMap<>();
        //count bindings
        for (Map<ComponentName, Set<IBinder>> mapping : clientBindings.values()) {
            for (Map.Entry<ComponentName, Set<IBinder>> e : mapping.entrySet()) {
                ComponentName componentName = e.getKey();
                Integer count = bindingCounts.get(componentName);
                if (count == null) {
                    count = 0;
                }

                // Example: A holds {c1} and B holds {c2, c3} on X, so X ends at 1 + 2 = 3.
                bindingCounts.put(componentName, count + e.getValue().size());
            }
        }

        List<StopRequest> stopList = new ArrayList<>();

        for (Map.Entry<ComponentName, ServiceRecord> e : records.entrySet()) {
            ComponentName componentName = e.getKey();
            //try stop service
            Integer count = bindingCounts.get(componentName);
            // A missing entry means no client set names the component, the same as zero.
            if (count == null || count == 0) {
                ServiceRecord record = e.getValue();
                if (record.service != null && !record.started && record.bindingCount == 0) {
                    stopList.add(new StopRequest(record, componentName));
                }
            }
        }

        // stopService checks the conditions again, including countBindings, before destroying.
        for (StopRequest r : stopList) {
            stopService(r);
        }
    }

    /**
     * Null components are ignored; a later time overwrites an earlier one.
     */
    public void setActivityTime(ComponentName componentName, long activityTime) {
        synchronized (activityTimes) {
            if (componentName != null) {
                activityTimes.put(componentName, activityTime);
            }
        }
    }

    /**
     * Posted as message 4 so addBinding runs on the main looper, in order with unbinds and stops.
     */
    public void enqueueBind(ComponentName componentName, IPlugClient iPlugClient, IBinder iBinder) {
        handler.obtainMessage(4, new BindRequest(componentName, iPlugClient, iBinder)).sendToTarget();

    }

    /**
     * No component is given; removeBinding takes this binder out of every component the client
     * holds it under.
     */
    public void enqueueUnbind(IPlugClient client, IBinder binder) {
        ClientBinding binding = new ClientBinding();
        binding.client = client;
        binding.binder = binder;
        handler.obtainMessage(5, binding).sendToTarget();
    }

    /**
     * Unknown components are ignored; no record is created.
     */
    public void setServiceStarted(ComponentName componentName, boolean started) {
        ServiceRecord record = records.get(componentName);
        if (record != null) {
            record.setStarted(started);
        }
    }

    /**
     * Builds the plugin's Application through PlugManager and loads the service class with its
     * class loader, or with the Application class's own loader when that is null. Returns null
     * when there is no application or on any failure other than ClassNotFoundException, which is
     * rethrown unchecked.
     */
    public Service createService(ServiceInfo info, ComponentName componentName, IBinder token) {
        Application application = PlugManager.getInstance().makeApplication(info,
                componentName.getPackageName());
        if (application == null) {
            return null;
        }
        Service service = null;
        try {
            ClassLoader classLoader;
            if (application.getClassLoader() != null) {
                classLoader = application.getClassLoader();
            } else {
                classLoader = application.getClass().getClassLoader();
            }
            //实例化service
            service = (Service) classLoader.loadClass(componentName
                    .getClassName()).newInstance();
            // Only a ServiceRecord token receives the instance, and it does so before attach and
            // onCreate.
            if (token instanceof ServiceRecord) {
                ServiceRecord serviceRecord = (ServiceRecord) token;
                if (serviceRecord != null) {
                    serviceRecord.setService(service);
                }
            }
            // CONTEXT_INCLUDE_CODE loads the plugin package's code, and CONTEXT_IGNORE_SECURITY
            // lets that context be created despite security restrictions.
            Context context = CRuntime.hostContext.createPackageContext(
                    componentName.getPackageName(),
                    Context.CONTEXT_INCLUDE_CODE
                            | Context.CONTEXT_IGNORE_SECURITY);
            // Unwraps to the ContextImpl so the package name and outer context can be set on it
            // through reflection.
            Context c = (Context) ContextImpl.getImpl.invoke(context);
            PackageNameHelper.applyPackageName(c, componentName.getPackageName());
            ContextImpl.setOuterContext.invoke(c, service);
            // Attaches with the current ActivityThread, the class name, the token, the plugin
            // application and the default activity manager, so onCreate runs on a fully attached
            // service.
            ref.android.app.Service.attach.invoke(service, c,
                    CRuntime.activityThread, componentName.getClassName(), token
                            , application,
                    ActivityManagerNative.getDefault.invoke());
            service.onCreate();
        } catch (ClassNotFoundException e) {
            // sneakyThrow lets the checked exception escape without a throws clause.
            throw sneakyThrow(e);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return service;
    }

    /**
     * Components with no recorded time yield 1.
     */
    public long getActivityTime(ComponentName componentName) {
        synchronized (activityTimes) {
            Long time = activityTimes.get(componentName);
            if (time == null) {
                time = 1L;
            }
            return time;
        }
    }

    /**
     * Looks up a wrapper by component and the binder's interface descriptor. If reading the
     * descriptor throws RemoteException or nothing matches, the original binder is returned
     * unchanged; otherwise the wrapper gets the connection's context and class loader.
     */
    public IBinder wrapBinder(IServiceConnectionProxy connectionProxy, ComponentName componentName, IBinder service) {
        BinderWrapper wrapper = null;
        try {
            wrapper = findWrapper(componentName, service.getInterfaceDescriptor());
        } catch (RemoteException e) {
            e.printStackTrace();
            return service;
        }

        if (wrapper == null) {
            return service;
        }


        Pair<Context, ClassLoader> res = resolveContext(connectionProxy);
        return wrapper.wrap(res.first, res.second, service);
    }

    /**
     * Returns the existing record, or null when absent and create is false. With create it stamps
     * creation and last activity with the current time and fills a RunningServiceInfo with this
     * process's pid, uid and plugin process name, the component and the record's initial
     * foreground and started flags.
     */
    public ServiceRecord getOrCreateRecord(ComponentName componentName, boolean create) {
        ServiceRecord record = records.get(componentName);
        if (create && record == null) {
            ActivityManager.RunningServiceInfo runningInfo = new ActivityManager.RunningServiceInfo();
            record = new ServiceRecord(runningInfo);
            long now = System.currentTimeMillis();
            record.createdTime = now;
            record.lastActiveTime = now;

            runningInfo.activeSince = now;
            runningInfo.foreground = record.foreground;
            runningInfo.lastActivityTime = now;
            runningInfo.pid = Process.myPid();
            runningInfo.process = PlugClient.getPlugProcessName();
            runningInfo.service = componentName;
            runningInfo.started = record.started;
            runningInfo.uid = Process.myUid();

            records.put(componentName, record);

            synchronized (runningInfos) {
                // The registered object is record.serviceInfo, which getRunningServices reports.
                runningInfos.put(componentName, record.serviceInfo);
            }
        }

        return record;
    }


    /**
     * Creates a proxy on first sight of a connection and returns that same proxy on later calls.
     */
    public IServiceConnectionProxy getProxy(IServiceConnection conn) {
        synchronized (connectionProxies) {
            IServiceConnectionProxy proxy = connectionProxies.get(conn);
            if (proxy == null) {
                proxy = new IServiceConnectionProxy(conn);
                connectionProxies.put(conn, proxy);
            }
            return proxy;
        }

    }

    /**
     * The interface name is compared to each matcher's action with TextUtils.equals, so a null
     * name matches only a null action; a matcher without a component matches any component.
     */
    public BinderWrapper findWrapper(ComponentName componentName, String interfaceName) {
        synchronized (interceptors) {
            for (Map.Entry<ServiceMatcher, BinderWrapper> e : interceptors.entrySet()) {
                if (e.getKey().matches(componentName, interfaceName)) {
                    return e.getValue();
                }
            }
        }

        return null;
    }

    /**
     * New list, but the info objects are shared, so later foreground updates show through it.
     */
    public List<ActivityManager.RunningServiceInfo> getRunningServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        synchronized (runningInfos) {
            for (ActivityManager.RunningServiceInfo info : runningInfos.values()) {
                list.add(info);
            }
        }

        return list;
    }

    /**
     * On a client's first binding it creates that client's map and registers the client with
     * callbacks, so its death later posts message 6.
     */
    public void addBinding(BindRequest bind) {

        Map<ComponentName, Set<IBinder>> componentBindings = clientBindings.get(bind.client.asBinder());
        if (componentBindings == null) {
            componentBindings = new HashMap<>();
            clientBindings.put(bind.client.asBinder(), componentBindings);
            callbacks.register(bind.client);
        }

        Set<IBinder> bindings = componentBindings.get(bind.componentName);
        if (bindings == null) {
            bindings = new HashSet<>();
            componentBindings.put(bind.componentName, bindings);
        }

        // Set semantics make a repeated bind of the same connection binder a no-op.
        bindings.add(bind.binder);
    }

    /**
     * Runs for message 6 from a dead client: drops all its bindings at once, then stops services
     * left unbound.
     */
    public void removeClient(IBinder client) {
        clientBindings.remove(client);
        stopUnboundServices();
    }

    /**
     * Requests for components without a record are dropped.
     */
    public void handleForeground(ForegroundRequest foreground) {
        ServiceRecord record = records.get(foreground.componentName);
        if (record == null) {
            return;
        }
        applyForeground(foreground.componentName, record, foreground.foreground, foreground.notificationId, foreground.notification, foreground.removeNotification);
    }


    /**
     * Looks up the record when the request has none. With checkStartId, a startId other than -1
     * that differs from the record's current startId makes the request a no-op; otherwise started
     * is cleared. Example: scheduleStop(X, 3) while record.startId is 4 does nothing, while -1
     * always clears started.
     */
    public void stopService(StopRequest stopRequest) {

        if (stopRequest.record == null) {
            stopRequest.record = records.get(stopRequest.componentName);
        }


        if (stopRequest.record != null && stopRequest.checkStartId) {
            if ((stopRequest.startId != -1) && stopRequest.record.startId != stopRequest.startId) {
                return;
            }
            stopRequest.record.started = false;
        }
        // destroy only when not started, no pending start intents and no remaining bindings
        if (stopRequest.record != null && stopRequest.record.service != null && !stopRequest.record.started && stopRequest.record.bindingCount == 0) {
            // Client binding sets are counted too, because the record binding count alone can be
            // zero while a client still holds a connection.
            if (countBindings(stopRequest.componentName) == 0) {
                stopRequest.record.foreground = false;
                // Leaves foreground first, removing the notification, before onDestroy runs.
                updateForeground(stopRequest.componentName, stopRequest.record, false, 0, null);

                activityTimes.remove(stopRequest.componentName);
                stopRequest.record.service.onDestroy();
                stopRequest.record.service = null;
                records.remove(stopRequest.componentName);
                synchronized (runningInfos) {
                    runningInfos.remove(stopRequest.componentName);
                }

                // After the last record is removed, the host Service is stopped if one is set.
                if (records.size() == 0 && service != null) {
                    service.stopSelf();
                }
            }
        }
    }

    /**
     * Removes the binder from each of the client's component sets and drops any set that becomes
     * empty. A client left with no sets is unregistered and removed, and then services left
     * unbound are stopped.
     */
    public void removeBinding(ClientBinding binding) {
        Set<ComponentName> removedBind = new HashSet<>();
        Map<ComponentName, Set<IBinder>> bindings = clientBindings.get(binding.client.asBinder());
        if (bindings != null) {
            Iterator<Map.Entry<ComponentName, Set<IBinder>>> it = bindings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ComponentName, Set<IBinder>> binds = it.next();
                Set<IBinder> binders = binds.getValue();
                //防止unBind第二次调用, 只减去一次
                if (binders.remove(binding.binder)) {
                    removedBind.add(binds.getKey());

                    if (binders.size() == 0) {
                        it.remove();
                    }
                }
            }

            if (bindings.size() == 0) {
                callbacks.unregister(binding.client);

                clientBindings.remove(binding.client.asBinder());
            }
        }


        stopUnboundServices();
    }

    /**
     * Removes and returns the proxy registered for this connection, or returns the connection
     * itself when none exists.
     */
    public IServiceConnection removeProxy(IServiceConnection conn) {
        synchronized (connectionProxies) {
            IServiceConnectionProxy proxy = connectionProxies.remove(conn);
            if (proxy != null) {
                return proxy;
            }
        }

        return conn;
    }

    /**
     * Host Service; stopSelf is called on it when the last record is removed, and updateForeground
     * tracks hasForeground only while it is set.
     */
    private Service service;

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * Posted as message 2; handleForeground applies it later on the main looper.
     */
    public void postForeground(ComponentName componentName, boolean foreground, int notificationId, Notification notification, boolean removeNotification) {
        ForegroundRequest foregroundRequest = new ForegroundRequest(componentName, foreground, notificationId, notification, removeNotification);
        handler.obtainMessage(2, foregroundRequest)
                .sendToTarget();
    }

    public void handleIntent(Intent intent) {
        PlugManager.getInstance().processIntent(intent);
    }

    /**
     * Dispatches posted requests on the main looper; codes without a case are ignored.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    ServiceManager2.this.stopService((StopRequest) msg.obj);
                    break;

                case 4:
                    ServiceManager2.this.addBinding((BindRequest) msg.obj);
                    break;
                case 2: {
                    ServiceManager2.this.handleForeground((ForegroundRequest) msg.obj);
                    break;
                }
                case 5: {
                    ServiceManager2.this.removeBinding((ClientBinding) msg.obj);
                    break;
                }
                case 6: {
                    ServiceManager2.this.removeClient((IBinder) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A stop with a real startId runs 2000 ms later, and if record.startId changes within that
     * window stopService ignores it; -1 is posted immediately. Always returns true.
     */
    public boolean scheduleStop(ComponentName componentName, int startId) {
        if (startId != -1) {
            handler.sendMessageDelayed(handler.obtainMessage(1, new StopRequest(componentName, true, startId))
                    , 2000);
        } else {
            handler.obtainMessage(1, new StopRequest(componentName, true, startId))
                    .sendToTarget();
        }
        return true;
    }

    /**
     * Runs synchronously, not through the handler. It decrements the record's binding count, gives
     * the intent extras the service's class loader so plugin parcelables can be read, and calls
     * record.unbind. It then tries a stop that leaves started unchanged. Nothing happens when
     * there is no record or its service is null.
     */
    public void unbindService(String bindKey, ComponentName componentName, Intent intent) {
        ServiceRecord record = records.get(componentName);
        if (record == null) {
            return;
        }

        Service rc = record.service;
        if (rc != null) {
            record.bindingCount--;
            intent.setExtrasClassLoader(rc.getClassLoader());
            record.unbind(bindKey, intent);
            stopService(new StopRequest(record, componentName));
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception is thrown
     * undeclared; the return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Payload of message 2, carried to applyForeground.
     */
    private static class ForegroundRequest {

        public ComponentName componentName;

        public boolean foreground;

        public int notificationId;
        public Notification notification;

        public boolean removeNotification;

        public ForegroundRequest(ComponentName componentName, boolean foreground, int notificationId, Notification notification, boolean removeNotification) {
            this.componentName = componentName;
            this.foreground = foreground;
            this.notificationId = notificationId;
            this.notification = notification;
            this.removeNotification = removeNotification;
        }
    }

    /**
     * Payload of message 5: the client and the connection binder to drop.
     */
    private static class ClientBinding {
        public IPlugClient client;
        public IBinder binder;
    }

    /**
     * Interceptor key using Object identity in the HashMap; action is compared with the binder's
     * interface descriptor.
     */
    private static class ServiceMatcher {
        public ComponentName componentName;
        public String action;


        public boolean matches(ComponentName componentName, String action) {
            if (!TextUtils.equals(action, this.action)) {
                return false;
            }

            if (this.componentName == null) {
                return true;
            } else {
                return this.componentName.equals(componentName);
            }
        }

    }

    /**
     * Payload of message 4, consumed by addBinding.
     */
    private static class BindRequest {
        public ComponentName componentName;
        public IPlugClient client;
        public IBinder binder;

        public BindRequest(ComponentName componentName, IPlugClient client, IBinder binder) {
            this.componentName = componentName;
            this.client = client;
            this.binder = binder;
        }
    }

    /**
     * Payload of message 1. The first constructor comes from scheduleStop and leaves the record to
     * be looked up later. The second supplies the record and leaves checkStartId false, so started
     * is untouched.
     */
    private static class StopRequest {
        public ComponentName componentName;
        public boolean checkStartId;
        public int startId;
        public ServiceRecord record;

        public StopRequest(ComponentName componentName, boolean checkStartId, int startId) {
            this.componentName = componentName;
            this.checkStartId = checkStartId;
            this.startId = startId;
        }

        public StopRequest(ServiceRecord record, ComponentName componentName) {
            this.record = record;
            this.componentName = componentName;
        }
    }

    /**
     * A registered client that dies posts message 6 with its binder, so removeClient runs on the
     * main looper rather than in the death callback.
     */
    private class CallbackList extends RemoteCallbackList<IPlugClient> {

        @Override
        public void onCallbackDied(IPlugClient callback) {
            handler.obtainMessage(6, callback.asBinder())
                    .sendToTarget();
        }
    }


}
