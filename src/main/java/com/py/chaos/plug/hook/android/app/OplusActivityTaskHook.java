/*
 * Wraps the Oplus activity-task service as an ActivityTaskHook registered under
 * "activity_task_oppo". install first calls OplusActivityTaskManager.getInstance if it resolved,
 * ignoring the result, then fetches the service and stores the proxy in the singleton's mInstance.
 * Each reflective member is checked for null, so devices that lack one skip the step that needs
 * it.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.IInterface;

import ref.android.app.OplusActivityTaskManager;
import ref.android.util.Singleton;

public class OplusActivityTaskHook extends ActivityTaskHook {
    public static OplusActivityTaskHook instance;

    OplusActivityTaskHook(Context mContext, IInterface old) {
        super(mContext, old, "activity_task_oppo");
    }

    public static void install(Context context) {
        if (OplusActivityTaskManager.getInstance != null) {
            OplusActivityTaskManager.getInstance.invoke();
        }
        if (OplusActivityTaskManager.getService != null) {
            IInterface old = OplusActivityTaskManager.getService.invoke();
            if (old != null) {
                // If the current service already is this hook's proxy, install returns, so a
                // repeated call does not wrap the proxy again.
                if (instance != null && instance.getServiceProxy() == old) {
                    return;
                }
                instance = new OplusActivityTaskHook(context, old);
                if (OplusActivityTaskManager.IOplusActivityTaskManagerSingleton != null) {
                    Singleton.mInstance.set(OplusActivityTaskManager.IOplusActivityTaskManagerSingleton.get(),
                            instance.getBinderWrapper().getProxy());
                }
            }
        }
    }

    @Override
    public String getServiceName() {
        return "activity_task_oppo";
    }
}
