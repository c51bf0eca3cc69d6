package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.app.OplusActivityTaskManager;
import ref.android.util.Singleton;

public class ActivityTaskHook2 extends ActivityTaskHook {
    public static ActivityTaskHook2 instance2;

    ActivityTaskHook2(Context mContext, IInterface old) {
        super(mContext, old, "activity_task_oppo");
    }

    public static void install2(Context context) {
        if (OplusActivityTaskManager.getInstance != null) {
            OplusActivityTaskManager.getInstance.invoke();
        }
        if (OplusActivityTaskManager.getService != null) {
            IInterface old = OplusActivityTaskManager.getService.invoke();
            if (old != null) {
                final ServiceProxyHandler serviceProxyHandler = instance2;
                if (serviceProxyHandler != null && serviceProxyHandler.getServiceProxy() == old) {
                    return;
                }
                instance2 = new ActivityTaskHook2(context, old);
                if (OplusActivityTaskManager.IOplusActivityTaskManagerSingleton != null) {
                    Singleton.mInstance.set(OplusActivityTaskManager.IOplusActivityTaskManagerSingleton.get(),
                            instance2.getBinderWrapper().getProxy());
                }
            }
        }
    }

    @Override
    public String getServiceName() {
        return "activity_task_oppo";
    }
}
