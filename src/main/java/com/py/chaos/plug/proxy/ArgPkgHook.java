package com.py.chaos.plug.proxy;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/** Replaces the clone's package name at one argument index (negative: counted from the end) with the host's. */
public class ArgPkgHook extends MethodHook {

    private final int pkgIndex;

    public ArgPkgHook(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        replacePkg(args, pkgIndex, getPlugPkg(), getHostPkg());
        return super.beforeInvoke(who, method, args, context);
    }

    static void replacePkg(Object[] args, int index, String from, String to) {
        if (args == null) {
            return;
        }
        if (index < 0) {
            index += args.length;
        }
        if (index >= 0 && index < args.length && args[index] instanceof String
                && TextUtils.equals((String) args[index], from)) {
            args[index] = to;
        }
    }
}
