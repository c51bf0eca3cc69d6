/*
 * Proxies the media router service reference held inside MediaRouter's static state object.
 * install first asks the context for the "media_router" system service so that state exists. It
 * then reads the state's mMediaRouterService field, wraps that service, and writes the proxy back
 * into the same object. The three registration methods get ArgPkgHook with index 1.
 */
package com.py.chaos.plug.a.media;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.media.MediaRouter;

public class MediaRouterService extends ServiceProxyHandler {
    public static String SERVICE_NAME = Context.MEDIA_ROUTER_SERVICE;
    static MediaRouterService instance;

    public MediaRouterService(Context context, IInterface service) {
        super(context, service, SERVICE_NAME);
    }

    /**
     * Any early return leaves instance unset: a missing sStatic field, no static object, or a
     * missing or null service field.
     */
    public static void install(Context context) {
        context.getSystemService("media_router");
        if (MediaRouter.sStatic == null) return;
        Object mediaRouterObj = MediaRouter.sStatic.get();
        if (mediaRouterObj == null) return;

        IInterface service = MediaRouter.StaticKitkat.mMediaRouterService != null
                ? MediaRouter.StaticKitkat.mMediaRouterService.get(mediaRouterObj)
                : null;
        if (service != null) {
            instance = new MediaRouterService(context, service);
            // The same state object that was read is updated, so MediaRouter's later calls use the
            // proxy.
            MediaRouter.StaticKitkat.mMediaRouterService.set(mediaRouterObj, instance.getServiceProxy());
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {
        hooks.put("registerClientAsUser", new ArgPkgHook(1));
        hooks.put("registerRouter2", new ArgPkgHook(1));
        hooks.put("registerManager", new ArgPkgHook(1));
    }
}
