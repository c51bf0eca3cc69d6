/*
 * Wraps one media session binder from SessionManagerService's createSession hook. getController
 * results are replaced with a SessionControllerService proxy, so package handling reaches the
 * controller as well. Each session binder gets its own handler.
 */
package com.py.chaos.plug.a.media.session;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

public class SessionService extends ServiceProxyHandler {


    public static String descriptor = "ISession";

    public SessionService(Context context, IInterface service) {
        super(context, service, descriptor);
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }

    @Override
    public String getServiceName() {
        return descriptor;
    }

    @Override
    public void installHooks() {
        hooks.put("getController", new GetControllerHook());
    }

    private class GetControllerHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // The result is cast straight to IInterface and wrapped. The superclass afterInvoke
            // return value is discarded.
            result = new SessionControllerService(context, (IInterface) result).getServiceProxy();
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }
}
