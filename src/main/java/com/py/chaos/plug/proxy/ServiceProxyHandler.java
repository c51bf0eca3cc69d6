package com.py.chaos.plug.proxy;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ref.RefStaticMethod;
import ref.android.os.ServiceManager;

/**
 * Hooks one system service inside the clone's process: a java.lang.reflect.Proxy over the
 * service's binder interface runs, for each call, the MethodHook put under the method's name
 * (or calls the service straight through). Subclasses fill {@link #hooks} in installHooks();
 * when shouldCacheService() the proxy's binder goes into ServiceManager's cache under the
 * service name, so the app's later lookups of the service reach the hooks too.
 */
public class ServiceProxyHandler implements InvocationHandler {

    private static final String TAG = "ServiceProxyHandler";

    protected final Map<String, MethodHook> hooks = new HashMap<>();
    protected final Context context;
    private final String serviceName;
    private final IInterface base;
    private IInterface proxy;
    private ProxyBinder binderWrapper;

    public ServiceProxyHandler(Context context, IInterface base, String serviceName) {
        this.context = context;
        this.base = base;
        this.serviceName = serviceName;
        if (base == null) {
            return;
        }
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = base.getClass(); c != null; c = c.getSuperclass()) {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        proxy = (IInterface) Proxy.newProxyInstance(base.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), this);
        IBinder binder;
        try {
            binder = base.asBinder();
        } catch (UnsupportedOperationException e) {
            // a service that stands in for the system's has no binder of its own
            binder = new Binder();
        }
        binderWrapper = new ProxyBinder(binder, proxy);
        if (shouldInstallHooks()) {
            installHooks();
        }
        if (shouldCacheService()) {
            cacheService(serviceName, binderWrapper);
        }
    }

    /** Fetches the service's binder by name from ServiceManager and wraps it with the Stub's asInterface. */
    public ServiceProxyHandler(Context context, RefStaticMethod<IInterface> stubAsInterface, String serviceName) {
        this(context, fetchService(stubAsInterface, serviceName), serviceName);
    }

    private static IInterface fetchService(RefStaticMethod<IInterface> stubAsInterface, String serviceName) {
        IBinder binder = ServiceManager.checkService.invoke(serviceName);
        if (binder == null || stubAsInterface == null) {
            return null;
        }
        return stubAsInterface.invoke(binder);
    }

    /** Makes ServiceManager hand out the wrapper (and so the hooked proxy) for the service name. */
    public static void cacheService(String name, BinderWrapper wrapper) {
        if (ServiceManager.sCache != null && wrapper instanceof IBinder) {
            Map<String, IBinder> cache = ServiceManager.sCache.get();
            if (cache != null) {
                cache.put(name, (IBinder) wrapper);
            }
        }
    }

    public static int indexOfInstanceFrom(Object[] args, Class<?> type, int from) {
        if (args != null) {
            for (int i = from; i < args.length; i++) {
                if (type.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOfInstance(Object[] args, Class<?> type) {
        return indexOfInstanceFrom(args, type, 0);
    }

    public void installHooks() {
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean shouldCacheService() {
        return true;
    }

    public boolean shouldInstallHooks() {
        return true;
    }

    public boolean shouldLog() {
        return false;
    }

    /** false lets every call through to the service unhooked */
    public boolean isEnabled() {
        return true;
    }

    public void putHook(String methodName, MethodHook hook) {
        hooks.put(methodName, hook);
    }

    public void addHook(String methodName, MethodHook hook) {
        putHook(methodName, hook);
    }

    public IInterface getServiceProxy() {
        return proxy;
    }

    public BinderWrapper getBinderWrapper() {
        return binderWrapper;
    }

    @Override
    public Object invoke(Object who, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        MethodHook hook = isEnabled() ? hooks.get(name) : null;
        if (shouldLog()) {
            Log.d(TAG, getServiceName() + "." + name + (hook != null ? " -> " + hook.getName() : ""));
        }
        try {
            if (hook == null) {
                if ("asBinder".equals(name)) {
                    return binderWrapper;
                }
                return method.invoke(base, args);
            }
            hook.setResult(null);
            if (hook.beforeInvoke(base, method, args, context)) {
                return hook.getResult();
            }
            Object result = hook.invokeHook(base, method, args, context);
            return hook.afterInvoke(base, method, args, result, context);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /** The service's binder with the hooked proxy as its local interface; everything else goes to the real binder. */
    private static class ProxyBinder implements IBinder, BinderWrapper {
        private final IBinder base;
        private final IInterface proxy;

        ProxyBinder(IBinder base, IInterface proxy) {
            this.base = base;
            this.proxy = proxy;
        }

        @Override
        public IInterface getProxy() {
            return proxy;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return proxy;
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            return base.getInterfaceDescriptor();
        }

        @Override
        public boolean pingBinder() {
            return base.pingBinder();
        }

        @Override
        public boolean isBinderAlive() {
            return base.isBinderAlive();
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) throws RemoteException {
            base.dump(fd, args);
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            base.dumpAsync(fd, args);
        }

        @Override
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                 ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
            base.shellCommand(in, out, err, args, shellCallback, resultReceiver);
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return base.transact(code, data, reply, flags);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            base.linkToDeath(recipient, flags);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return base.unlinkToDeath(recipient, flags);
        }
    }
}
