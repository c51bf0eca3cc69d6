/*
 * Proxies the alarm manager service, rewriting the arguments of set and binding setTime and
 * setTimeZone to fixed ConstantHook values. AlarmSetHook swaps the first String argument for the
 * host package and clears any WorkSource. On Android 10 and later, or on Samsung devices, it then
 * performs the call itself.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.WorkSource;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ref.android.app.IAlarmManager;

public class AlarmHook extends ServiceProxyHandler {

    public AlarmHook(Context base) {
        super(base,IAlarmManager.Stub.asInterface, "alarm");
    }

    public static void install(Context context){
        // Only constructs the handler; no reference to it is kept here.
        new AlarmHook(context);
    }

    @Override
    public void installHooks() {
        // 我们Hook了几个重要的方法
        hooks.put("set", new AlarmSetHook());
        hooks.put("setTime", new ConstantHook(false));
        hooks.put("setTimeZone", new ConstantHook(null));
        hooks.put("canScheduleExactAlarms", new FirstArgPkgHook());
    }

    @Override
    public String getServiceName() {
        return "alarm";
    }

    private class AlarmSetHook extends MethodHook {

        // 替换包名、清除WorkSource后自行调用原方法
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // On Android 10 and later, or on Samsung, it invokes the original method with the
            // edited arguments and hands back the result through setResult. Elsewhere it returns
            // false once the arguments are edited.
            Object result = null;
            int pkgIdx = indexOfInstanceFrom(args, String.class, 0);
            if (pkgIdx >= 0) {
                // 包名参数换成宿主包名
                args[pkgIdx] = PlugClient.getHostPkg();
            }
            // Any supplied WorkSource is replaced by null before the call.
            int workSourceIdx = indexOfInstanceFrom(args, WorkSource.class, 0);
            if (workSourceIdx >= 0) {
                args[workSourceIdx] = null;
            }
            if (!SdkChecks.isAndroid10OrLater() && !SdkChecks.isSamsung()) {
                return false;
            }
            try {
                result = method.invoke(who, args);
            } catch (IllegalAccessException | SecurityException | InvocationTargetException ignored) {
            } catch (IllegalStateException ex) {
                if (SdkChecks.isAndroid10OrLater()){
                    ex.printStackTrace();
                } else {
                    throw ex;
                }
            }
            setResult(result);
            return true;
        }

    }

}
