/*
 * Wraps the activity client controller binder in a proxy and routes its listed methods to handlers
 * shared with ActivityManagerHook. The proxy is then swapped into ActivityClient's controller
 * singleton through reflection. hookActivityClient is the entry point. It builds the handler from
 * a given controller or a freshly fetched one, then writes the proxy into both the known-instance
 * field and the generic Singleton instance field. The static instance records the last handler
 * built, and ActivityTaskHook reads it when the task service returns a controller.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.py.chaos.plug.proxy.BinderWrapper;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.RefStaticMethod;
import ref.android.app.ActivityClient;
import ref.android.util.Singleton;

public class ActivityClientHook extends ServiceProxyHandler {

    /**
     * Last handler built by hookActivityClient. It stays null until a call gets past the
     * controller null check, and a later call uses it to decide whether the swap must be redone.
     */
    static ActivityClientHook instance;
    public static String SERVICE_NAME = "activity_client";

    public ActivityClientHook(Context base, IInterface orig, String name) {
        super(base, orig, name);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }

    @Override
    public void installHooks() {
        putHook("getCallingPackage", new ActivityManagerHook.CallingPackageHook());
        putHook("getCallingActivity", new ActivityManagerHook.CallingActivityHook());
        putHook("finishActivity", new ActivityManagerHook.FinishActivityHook());
        putHook("activityDestroyed", new ActivityManagerHook.BinderReleaseHook());
        putHook("setTaskDescription", new ActivityManagerHook.TaskDescriptionHook());
        putHook("moveActivityTaskToBack", new ActivityManagerHook.MoveTaskToBackHook());
        putHook("shouldUpRecreateTask", new ActivityManagerHook.RecreateTaskHook());
        putHook("finishActivityAffinity", new ActivityManagerHook.FinishActivityAffinityHook());
    }

    public static IInterface fetchClientController() {
        RefStaticMethod<IInterface> getActivityClientController = ActivityClient.getActivityClientController;
        // Returns null when the reflective getActivityClientController method could not be
        // resolved, and hookActivityClient logs that as a failure.
        return getActivityClientController != null ? getActivityClientController.invoke() : null;
    }

    /**
     * Returns true when the proxy is in place or no swap is needed. Returns false when the
     * controller or any reflective field is missing, or when an exception is thrown; each of these
     * is logged under the service name tag.
     */
    public static boolean hookActivityClient(Context context, IInterface controller) {
        try {
            if (controller == null) {
                controller = fetchClientController();
            }
            if (controller != null ){
                if (instance != null) {
                    // 已经安装过时，只有binder仍是系统原始的BinderProxy才需要重新替换
                    IBinder binder = controller.asBinder();
                    // A BinderWrapper behind the controller means the proxy is already installed,
                    // so nothing is rebuilt.
                    if (binder instanceof BinderWrapper) {
                        return true;
                    }
                    if (!binder.getClass().getCanonicalName().equals("android.os.BinderProxy")) {
                        return true;
                    }
                }
                instance = new ActivityClientHook(context, controller, SERVICE_NAME);
                IInterface activityClientInterface = instance.getServiceProxy();
                // When the proxy is the very controller passed in, there is nothing to swap and
                // the singleton is left untouched.
                if (controller == activityClientInterface) {
                    return true;
                }
                ActivityClient.getInstance.invoke();
                if (ActivityClient.INTERFACE_SINGLETON != null) {
                    Object clientControllerSingleton = ActivityClient.INTERFACE_SINGLETON.get();
                    if (ActivityClient.ActivityClientControllerSingleton.mKnownInstance != null) {
                        // 来一个替换，将原本的客户端Hook进去
                        ActivityClient.ActivityClientControllerSingleton.mKnownInstance.set(clientControllerSingleton, activityClientInterface);
                        // Both fields of the same singleton object receive the proxy, so reads
                        // through either field see the hooked controller.
                        Singleton.mInstance.set(clientControllerSingleton, activityClientInterface);
                        return true;
                    } else {
                        Log.e(SERVICE_NAME, "hook 失败 mKnownInstance为空!!!");
                    }
                } else {
                    Log.e(SERVICE_NAME, "hook 失败 INTERFACE_SINGLETON空位!!!");
                }
            } else {
                Log.e(SERVICE_NAME, "hook 失败 oriIntf为空!!!");
            }
        } catch (Exception e) {
            Log.e(SERVICE_NAME, "hook 异常!!!", e);
        }
        return false;
    }

}
