/*
 * Proxies the window manager service and routes every window session it opens through
 * WindowSessionService. install looks up the "window" binder, wraps it, and writes the proxy into
 * the cached window manager fields of WindowManagerGlobal and PhoneWindow. Later window manager
 * calls that read those caches then go through this handler. The only hook wraps each session that
 * openSession returns, and WindowSessionService rewrites layout parameters on that session.
 */
package com.py.chaos.plug.a.display;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.os.ServiceManager;
import ref.android.view.IWindowManager;
import ref.android.view.WindowManagerGlobal;
import ref.com.android.internal.policy.PhoneWindow;

public class WindowService extends ServiceProxyHandler {

    /**
     * Set only by install when the binder resolves to a service, so it can stay null.
     */
    public static WindowService instance;

    public WindowService(Context context, IInterface service) {

        super(context, service, "window");
    }

    public static void install(Context context) {
        IBinder binder = ServiceManager.checkService.invoke("window");
        IInterface service = IWindowManager.Stub.asInterface.invoke(binder);
        // If checkService finds no binder, asInterface yields null and nothing is installed.
        if (service != null) {
            instance = new WindowService(context, service);
            // A reflected field is null when it does not exist on this platform, so each cache is
            // checked before it is set.
            if (WindowManagerGlobal.sWindowManagerService != null) {
                WindowManagerGlobal.sWindowManagerService.set(instance.getServiceProxy());
            }

            if (PhoneWindow.WindowManagerHolder.sWindowManager != null) {
                PhoneWindow.WindowManagerHolder.sWindowManager.set(instance.getServiceProxy());
            }
        }
    }


    @Override
    public void installHooks() {
        hooks.put("openSession", new OpenSessionHook());
    }

    @Override
    public String getServiceName() {
        return "window";
    }

    private class OpenSessionHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // A null session is passed through unchanged, and any other session is swapped for its
            // own proxy.
            if (result != null) {
                result = new WindowSessionService(context, (IInterface) result).getServiceProxy();
            }
            return result;
        }
    }

    @Override
    public boolean shouldLog() {
        return true;
    }
}
