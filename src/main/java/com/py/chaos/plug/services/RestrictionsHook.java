/*
 * Wraps the restrictions service binder so getApplicationRestrictions goes through a
 * FirstArgPkgHook. install builds the handler, keeps it in instance and writes its proxy into the
 * RestrictionsManager returned by getSystemService.
 */
package com.py.chaos.plug.services;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.RefField;
import ref.android.content.IRestrictionsManager;
import ref.android.content.RestrictionsManager;

public class RestrictionsHook extends ServiceProxyHandler {
    public RestrictionsHook(Context context) {
        super(context, IRestrictionsManager.Stub.asInterface, "restrictions");
    }
    static RestrictionsHook instance;
    public static void install(Context context){
        instance=new RestrictionsHook(context);
        RefField<IInterface> mService = RestrictionsManager.mService;
        // When the RefField is null the proxy is not written, and the manager keeps its original
        // binder.
        if (mService != null) {
            mService.set(context.getSystemService(Context.RESTRICTIONS_SERVICE), instance.getServiceProxy());

        }
    }

    @Override
    public void installHooks() {
        hooks.put("getApplicationRestrictions", new FirstArgPkgHook());
    }

    @Override
    public String getServiceName() {
        return Context.RESTRICTIONS_SERVICE;
    }
}
