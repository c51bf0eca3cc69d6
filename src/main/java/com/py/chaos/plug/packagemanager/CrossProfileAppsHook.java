/*
 * Proxies the crossprofileapps system service through ServiceProxyHandler on Android 9 and later.
 * installHooks gives startActivityAsUser a fixed null result. For getTargetUserProfiles, it swaps
 * the package argument for the host package before the call goes on.
 */
package com.py.chaos.plug.packagemanager;

import android.content.Context;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.content.pm.ICrossProfileApps;

public class CrossProfileAppsHook extends ServiceProxyHandler {
    public CrossProfileAppsHook(Context context) {
        super(context, ICrossProfileApps.Stub.asInterface, "crossprofileapps");
    }

    @Override
    public String getServiceName() {
        return "crossprofileapps";
    }



    /**
     * Below Android 9 nothing is constructed, so none of these hooks exist; the new instance is
     * not stored here.
     */
    public static void install(Context context){
        if(SdkChecks.isAndroid9OrLater()){
            new CrossProfileAppsHook(context);
        }
    }

    @Override
    public void installHooks() {
        hooks.put("startActivityAsUser", new ConstantHook(null));
        hooks.put("getTargetUserProfiles", new CrossProfileTargetHook());
    }
    private class CrossProfileTargetHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Only a leading String argument is replaced; calls without one go on unchanged to the
            // base behaviour.
            if (args != null && args.length >= 1 && (args[0] instanceof String)) {
                args[0] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }
}
