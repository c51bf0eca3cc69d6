package com.py.chaos.plug.proxy;

import android.content.Context;
import android.os.Process;

import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.PlugClient;

import java.lang.reflect.Method;

/**
 * What a ServiceProxyHandler runs for one hooked method of a system service.
 * beforeInvoke returning true ends the call with getResult(); false calls through
 * (invokeHook) and hands the service's answer to afterInvoke.
 */
public class MethodHook {

    private final ThreadLocal<Object> result = new ThreadLocal<>();

    public String getName() {
        return getClass().getSimpleName();
    }

    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        return false;
    }

    public Object invokeHook(Object who, Method method, Object[] args, Context context) throws Exception {
        return method.invoke(who, args);
    }

    public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
        return result;
    }

    public void setResult(Object result) {
        this.result.set(result);
    }

    public Object getResult() {
        return result.get();
    }

    public String getHostPkg() {
        return CRuntime.hostPkgName;
    }

    public String getPlugPkg() {
        return CRuntime.plugPkgName;
    }

    /** the package running in this process */
    public String getMyPkg() {
        return CRuntime.getCurrentPkg();
    }

    public boolean isHostPkg(String pkg) {
        return CRuntime.isHostPackage(pkg);
    }

    public int getCPid() {
        return PlugClient.getCPid();
    }

    public int getMyPid() {
        return Process.myPid();
    }
}
