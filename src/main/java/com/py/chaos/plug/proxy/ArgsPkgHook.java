package com.py.chaos.plug.proxy;

import android.content.Context;

import java.lang.reflect.Method;

/** Replaces the clone's package name with the host's at each given argument index (negative: counted from the end). */
public class ArgsPkgHook extends MethodHook {

    private final int[] pkgIndexes;

    public ArgsPkgHook(int... pkgIndexes) {
        this.pkgIndexes = pkgIndexes;
    }

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        for (int index : pkgIndexes) {
            ArgPkgHook.replacePkg(args, index, getPlugPkg(), getHostPkg());
        }
        return super.beforeInvoke(who, method, args, context);
    }
}
