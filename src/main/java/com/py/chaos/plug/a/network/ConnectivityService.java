/*
 * Proxies the connectivity service. isTetheringSupported always answers true. On Android 11+,
 * getNetworkCapabilities and listenForNetwork get ArgsPkgHook. requestNetwork gets a
 * LastArgPkgHook that, on Android 12+, also replaces the second-to-last argument with the host
 * package name.
 */
package com.py.chaos.plug.a.network;

import android.content.Context;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.proxy.ArgsPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.LastArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.net.IConnectivityManager;

public class ConnectivityService extends ServiceProxyHandler {

    public ConnectivityService(Context context) {
        super(context, IConnectivityManager.Stub.asInterface, "connectivity");
    }

    public static void install(Context context) {
        new ConnectivityService(context);
    }

    @Override
    public void installHooks() {
        hooks.put("isTetheringSupported", new ConstantHook(true));
        if (SdkChecks.isAndroid11OrLater()) {
            hooks.put("getNetworkCapabilities", new ArgsPkgHook(1));
            // Given the positions -1 and -2, unlike the single index 1 used for
            // getNetworkCapabilities.
            hooks.put("listenForNetwork", new ArgsPkgHook(-1, -2));
            hooks.put("requestNetwork", new LastArgPkgHook() {
                @Override
                public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
                    // Expects at least two arguments. For example, with six arguments index 4 is
                    // replaced, and only when it is a non-null String.
                    if (SdkChecks.isAndroid12OrLater()
                            && args[args.length - 2] != null && (args[args.length - 2] instanceof String)) {
                        args[args.length - 2] = CRuntime.hostPkgName;
                    }
                    return super.beforeInvoke(who, method, args, mContext);
                }
            });
        }

    }

    @Override
    public String getServiceName() {
        return "connectivity";
    }
}
