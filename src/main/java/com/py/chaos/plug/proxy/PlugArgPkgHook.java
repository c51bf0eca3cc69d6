package com.py.chaos.plug.proxy;

import android.content.Context;

import com.py.chaos.plug.manager.PluginPackageManager;

import java.lang.reflect.Method;

/** Replaces a package name at one argument index with the host's when it names any cloned (plugin) package. */
public class PlugArgPkgHook extends MethodHook {

    private final int pkgIndex;

    public PlugArgPkgHook(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        if (args != null && pkgIndex < args.length && args[pkgIndex] instanceof String
                && PluginPackageManager.getInstance().hasPackage((String) args[pkgIndex])) {
            args[pkgIndex] = getHostPkg();
        }
        return super.beforeInvoke(who, method, args, context);
    }
}
