/*
 * Proxies the media session manager. createSession results are wrapped in SessionService, which in
 * turn wraps each controller it hands out, so every session created here is proxied down to its
 * controller. Session listener calls are answered with null. getSessions returns an empty list, so
 * no other sessions are seen through this proxy.
 */
package com.py.chaos.plug.a.media.session;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ref.android.media.session.ISessionManager;

public class SessionManagerService extends ServiceProxyHandler {

    public SessionManagerService(Context context) {
        super(context, ISessionManager.Stub.asInterface, "media_session");
    }

    public static void install(Context context) {
        new SessionManagerService(context);
    }

    @Override
    public void installHooks() {
        hooks.put("createSession", new CreateSessionHook(0));
        hooks.put("addSessionsListener", new ConstantHook(null));
        hooks.put("removeSessionsListener", new ConstantHook(null));
        // The same ArrayList instance is returned to every caller.
        hooks.put("getSessions", new ConstantHook(new ArrayList<>()));
    }

    @Override
    public String getServiceName() {
        return "media_session";
    }


    /**
     * The package argument is taken at the index passed in, which is 0 for createSession.
     */
    private class CreateSessionHook extends ArgPkgHook {

        public CreateSessionHook(int pkgIndex) {
            super(pkgIndex);
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // After the real call, the returned session binder is replaced by its SessionService
            // proxy. The superclass's return value is ignored.
            result = new SessionService(context, (IInterface) result).getServiceProxy();
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }

}
