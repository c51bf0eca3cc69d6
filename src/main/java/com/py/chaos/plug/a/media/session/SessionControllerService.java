/*
 * Wraps one media session controller binder, handed out by SessionService's getController hook,
 * and shows the host package on both sides of the call. The volume calls get their leading String
 * argument replaced with the host package. getPackageName answers with the host package in place
 * of the real result. Each controller binder gets its own handler.
 */
package com.py.chaos.plug.a.media.session;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

public class SessionControllerService extends ServiceProxyHandler {

    public static String descriptor = "ISessionController";

    public SessionControllerService(Context context, IInterface service) {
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
        hooks.put("adjustVolume", new AdjustVolumeHook());
        hooks.put("setVolumeTo", new SetVolumeHook());
        hooks.put("getPackageName", new PackageNameHook());
    }

    private class AdjustVolumeHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Applies only when there are at least five arguments and the first is a String.
            // Shorter calls pass through unchanged.
            if (args != null && args.length >= 5
                    && args[0] != null && args[0] instanceof String) {
                args[0] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private class SetVolumeHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Same rule as adjustVolume, but setVolumeTo needs at least four arguments.
            if (args != null && args.length >= 4
                    && args[0] != null && args[0] instanceof String) {
                args[0] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private class PackageNameHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // Null or non-String results pass through. For example, a real answer of the plugin's
            // package becomes getHostPkg().
            if (result != null && result instanceof String) {
                result = getHostPkg();
            }
            // The superclass return value is ignored, so the rewritten result is what the caller
            // receives.
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }
}
