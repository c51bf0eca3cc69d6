/*
 * Proxies the locale manager service and binds both getApplicationLocales and
 * setApplicationLocales to FirstArgPkgHook. install only constructs the handler without keeping
 * it.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;

import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.app.ILocaleManager;

public class LocaleHook extends ServiceProxyHandler {
    public LocaleHook(Context base) {
        super(base, ILocaleManager.Stub.asInterface, "locale");
    }

    public static void install(Context context) {
        new LocaleHook(context);
    }

    @Override
    public void installHooks() {
        putHook("getApplicationLocales",new FirstArgPkgHook());
        putHook("setApplicationLocales",new FirstArgPkgHook());
        
    }

    @Override
    public String getServiceName() {
        return "locale";
    }
    
}
