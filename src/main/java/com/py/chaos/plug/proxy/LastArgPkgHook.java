package com.py.chaos.plug.proxy;

import android.content.Context;

import java.lang.reflect.Method;

/** Replaces the clone's package name in the last String argument with the host's. */
public class LastArgPkgHook extends MethodHook {

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        if (args != null) {
            for (int i = args.length - 1; i >= 0; i--) {
                if (args[i] instanceof String) {
                    ArgPkgHook.replacePkg(args, i, getPlugPkg(), getHostPkg());
                    break;
                }
            }
        }
        return super.beforeInvoke(who, method, args, context);
    }
}
