/*
 * On Android 10 or later, proxies the uri_grants service. install puts the proxy into the
 * IUriGrantsManager singleton's mInstance and caches the binder wrapper under "uri_grants". Below
 * Android 10, or when getService returns null, nothing is installed and instance stays null.
 * getUriPermissions sends the host package at index 0. grantUriPermissionFromOwner swaps a plugin
 * target package at index 2 for the host's package. takePersistableUriPermission is registered as
 * a ConstantHook with null.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.app.UriGrantsManager;
import ref.android.util.Singleton;

public class UriGrantsHook extends ServiceProxyHandler {
    static UriGrantsHook instance;

    public UriGrantsHook(Context mContext, IInterface value) {
        super(mContext, value, "uri_grants");
    }

    public static void install(Context context) {
        if (SdkChecks.isAndroid10OrLater()) {
            IInterface service = UriGrantsManager.getService.invoke();
            if (service != null) {
                instance = new UriGrantsHook(context, service);
                // Both the singleton and the service cache get the proxy, so lookups through
                // either path reach the hooks.
                Singleton.mInstance.set(UriGrantsManager.IUriGrantsManagerSingleton.get(), instance.getServiceProxy());
                ServiceProxyHandler.cacheService("uri_grants", instance.getBinderWrapper());
            }
        }
    }

    @Override
    public void installHooks() {
        hooks.put("getUriPermissions", new GetUriPermissionsHook());
        hooks.put("grantUriPermissionFromOwner", new GrantUriPermissionHook());
        hooks.put("takePersistableUriPermission", new ConstantHook(null));
    }

    @Override
    public String getServiceName() {
        return "uri_grants";
    }

    private static class GrantUriPermissionHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // The length and type checks let calls whose index 2 is not a String pass through
            // unchanged. Only packages known to PluginPackageManager are swapped; other target
            // packages keep their own name.
            if (args != null && args.length > 2 && args[2] instanceof String) {
                final String targetPkg = (String) args[2];
                if (PluginPackageManager.getInstance().hasPackage(targetPkg)) {
                    args[2] = mContext.getPackageName();//宿主包名
                }
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class GetUriPermissionsHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Index 0 is replaced only when it is a String, so a null or non-String first argument
            // is left as it is.
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }
}
