package com.py.chaos.plug.proxy;

import android.content.Context;

import java.lang.reflect.Method;

/** Replaces the clone's package name in the first String argument with the host's. */
public class FirstArgPkgHook extends MethodHook {

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        int index = ServiceProxyHandler.indexOfInstanceFrom(args, String.class, 0);
        if (index >= 0) {
            ArgPkgHook.replacePkg(args, index, getPlugPkg(), getHostPkg());
        }
        return super.beforeInvoke(who, method, args, context);
    }
}
