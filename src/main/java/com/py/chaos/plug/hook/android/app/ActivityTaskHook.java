/*
 * Proxies the activity task manager service on Android 10 and later, sending activity start, task
 * query and finish calls to handlers from ActivityManagerHook. install fetches the real service
 * through reflection and builds the handler. It then stores the binder wrapper's proxy in
 * IActivityTaskManagerSingleton, so later lookups through that singleton get the proxy. On Android
 * 12 and later the handler also watches getActivityClientController and hands out
 * ActivityClientHook's proxy for the returned controller.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.app.ActivityTaskManager;
import ref.android.util.Singleton;

public class ActivityTaskHook extends ServiceProxyHandler {

    public static String SERVICE_NAME = "activity_task";
    public static ActivityTaskHook instance;

    public ActivityTaskHook(Context context,IInterface original) {
        super(context, original,SERVICE_NAME);
    }

    public static void install(Context context){
        // Below Android 10 nothing is replaced and instance stays null; a null service also leaves
        // the singleton as it was.
        if (SdkChecks.isAndroid10OrLater()){
            IInterface original = ActivityTaskManager.getService.invoke();
            if (original != null){
                instance = new ActivityTaskHook(context,original);
                Object singleton = ActivityTaskManager.IActivityTaskManagerSingleton.get();
                // 将原来的Instance替换成我们自己构造的实例
                Singleton.mInstance.set(singleton,instance.getBinderWrapper().getProxy());
            }
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {
        // 添加关于这个类的Hook函数
        hooks.put("startActivity",new ActivityManagerHook.StartActivityHook());
        // The start variants each get their own StartActivityHook instance.
        // startNextMatchingActivity and updateConfiguration are bound to ConstantHook objects
        // built with false and null.
        hooks.put("startActivityAsCaller",new ActivityManagerHook.StartActivityHook());
        hooks.put("startActivityAndWait",new ActivityManagerHook.StartActivityHook());
        hooks.put("startActivityWithConfig",new ActivityManagerHook.StartActivityHook());
        hooks.put("startActivityIntentSender",new ActivityManagerHook.StartIntentSenderHook());
        hooks.put("startVoiceActivity",new ActivityManagerHook.VoiceActivityHook());
        hooks.put("startNextMatchingActivity",new ConstantHook(false));
        hooks.put("finishActivity",new ActivityManagerHook.FinishActivityHook());
        hooks.put("getCallingPackage",new ActivityManagerHook.CallingPackageHook());
        hooks.put("getCallingActivity",new ActivityManagerHook.CallingActivityHook());
        hooks.put("getAppTasks",new ActivityManagerHook.HostPackageHook());
        hooks.put("getTasks",new ActivityManagerHook.TasksHook());
        hooks.put("getRecentTasks",new ActivityManagerHook.RecentTasksHook());
        hooks.put("startActivities",new ActivityManagerHook.StartActivitiesHook());
        hooks.put("navigateUpTo",new ActivityManagerHook.NavigateUpHook());
        hooks.put("setTaskDescription",new ActivityManagerHook.TaskDescriptionHook());
        hooks.put("updateConfiguration",new ConstantHook(null));
        hooks.put("moveTaskToFront",new ArgPkgHook(1));
        hooks.put("moveActivityTaskToBack",new ActivityManagerHook.MoveTaskToBackHook());
        hooks.put("shouldUpRecreateTask",new ActivityManagerHook.RecreateTaskHook());
        putHook("finishActivityAffinity", new ActivityManagerHook.FinishActivityAffinityHook());
        putHook("activityDestroyed", new ActivityManagerHook.BinderReleaseHook());
        // The controller hook is registered only on Android 12 and later, where the activity
        // client controller is obtained through this service.
        if (SdkChecks.isAndroid12OrLater()) {
            putHook("getActivityClientController", new ClientControllerHook());
        }
    }

    /**
     * Lets a caller choose the service name; install uses the two-argument form, which passes
     * SERVICE_NAME.
     */
    public ActivityTaskHook(Context context, IInterface original, String name) {
        super(context, original, name);
    }

    /**
     * Runs after the real call. A non-null controller is hooked again through
     * ActivityClientHook.hookActivityClient, and the caller receives that handler's service proxy.
     * A null result, or no ActivityClientHook installed yet, returns the original result
     * unchanged.
     */
    private class ClientControllerHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // 这里需要Hook getActivityClientController方法。
            IInterface controller = (IInterface) result;
            if (controller != null) {
                if (ActivityClientHook.instance != null) {
                    if (ActivityClientHook.instance != controller) {
                        // 说明是新的实例，那么我们需要进行替换了
                        ActivityClientHook.hookActivityClient(context, controller);
                        if (ActivityClientHook.instance != null) {
                            return ActivityClientHook.instance.getServiceProxy();
                        }
                    }
                }
            }
            return result;
        }
    }
}
