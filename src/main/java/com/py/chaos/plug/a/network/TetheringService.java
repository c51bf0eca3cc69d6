/*
 * On Android 11+ proxies the tethering connector. isTetheringSupported is answered locally: the
 * listener passed as the last argument receives TETHER_ERROR_NO_ERROR, and the call's own result
 * is null. On older versions install does nothing.
 */
package com.py.chaos.plug.a.network;

import android.content.Context;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.net.IIntResultListener;
import ref.android.net.ITetheringConnector;
import ref.android.net.TetheringManager;

public class TetheringService extends ServiceProxyHandler {

    public TetheringService(Context context) {
        super(context, ITetheringConnector.Stub.asInterface, "tethering");
    }

    public static void install(Context context) {
        if(SdkChecks.isAndroid11OrLater()){
            new TetheringService(context);
        }
    }

    @Override
    public void installHooks() {
        hooks.put("isTetheringSupported", new IsTetheringSupportedHook());
    }

    @Override
    public String getServiceName() {
        return "tethering";
    }


    private static class IsTetheringSupportedHook extends MethodHook {

        // Answers the listener directly with "no error" instead of calling the service
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {

            // The listener is notified only when there are at least two arguments, the first is a
            // String and the last is non-null.
            if (args != null && args.length >= 2 && args[0] instanceof String
                    && args[args.length - 1] != null ) {
                 IIntResultListener.onResult.invoke(args[args.length - 1],
                         TetheringManager.TETHER_ERROR_NO_ERROR.get());
            }

            // setResult(null) and true follow on every path, including when no listener was
            // notified.
            setResult(null);
            return true;
        }
    }

}
