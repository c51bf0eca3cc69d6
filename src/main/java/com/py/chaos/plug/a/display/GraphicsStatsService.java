/*
 * Wraps the "graphicsstats" system service in a ServiceProxyHandler built from the IGraphicsStats
 * stub's asInterface, and registers a FirstArgPkgHook for requestBufferForProcess. The handler is
 * not stored anywhere, so whatever install achieves comes from the superclass constructor.
 */
package com.py.chaos.plug.a.display;

import android.content.Context;

import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.view.IGraphicsStats;

public class GraphicsStatsService extends ServiceProxyHandler {

    public static String SERVICE_NAME = "graphicsstats";

    public GraphicsStatsService(Context context) {

        super(context, IGraphicsStats.Stub.asInterface, SERVICE_NAME);
    }

    /**
     * Calling this again creates another handler; no reference to a previous one is kept.
     */
    public static void install(Context context) {
        new GraphicsStatsService(context);

    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {
        hooks.put("requestBufferForProcess", new FirstArgPkgHook());

    }
}
