package com.py.chaos.plug.hook.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.ContextThemeWrapper;

import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.util.PackageNameHelper;

import java.lang.reflect.Field;

import ref.android.app.ContextImpl;

/**
 * The Instrumentation of a clone process, put in place of ActivityThread's: a stub activity's intent is
 * turned back into the clone's activity, made from the clone's code and package context, and the clone's
 * activities are reported to the host.
 */
public class InstrumentationProxy extends Instrumentation {

    private static InstrumentationProxy instance;

    private final Instrumentation base;

    private InstrumentationProxy(Instrumentation base) {
        this.base = base;
    }

    /** the proxy; the first call puts it into ActivityThread */
    public static synchronized InstrumentationProxy get() {
        if (instance == null) {
            try {
                Field field = findField(CRuntime.activityThread.getClass(), "mInstrumentation");
                instance = new InstrumentationProxy((Instrumentation) field.get(CRuntime.activityThread));
                field.set(CRuntime.activityThread, instance);
            } catch (Exception e) {
                e.printStackTrace();
                instance = new InstrumentationProxy(new Instrumentation());
            }
        }
        return instance;
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        StubIntents.StubInfo info = StubIntents.parseStubInfo(intent);
        if (info != null) {
            Application application = PlugManager.getInstance().makeApplication(info.componentInfo, info.componentInfo.packageName);
            if (application != null) {
                return base.newActivity(application.getClassLoader(), info.componentName.getClassName(), info.intent);
            }
        }
        return base.newActivity(cl, className, intent);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        attachPlugActivity(activity);
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        attachPlugActivity(activity);
        base.callActivityOnCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        StubIntents.StubInfo info = intent != null ? StubIntents.parseStubInfo(intent) : null;
        if (info != null) {
            intent = info.intent;
            intent.setExtrasClassLoader(activity.getClassLoader());
        }
        base.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
        IBinder token = ref.android.app.Activity.mToken.get(activity);
        if (PlugManager.getInstance().getLaunchInfo(token) != null) {
            PlugManager.getInstance().onActivityDestroy(token);
        }
    }

    @Override
    public void callActivityOnUserLeaving(Activity activity) {
        base.callActivityOnUserLeaving(activity);
        // auto picture-in-picture: the clone goes on in a small window when the user leaves it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.isFinishing() && PlugManager.getInstance().isPipEnabled()) {
            try {
                if (activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build())) {
                    PlugManager.getInstance().bindDaemon().setPipTaskId(activity.getTaskId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }

    /** an activity was finished: if it was the one in picture-in-picture, the host forgets its task */
    public void onPipFinish(IBinder token) {
        PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && info != null && info.activity != null && info.activity.isInPictureInPictureMode()) {
            try {
                PlugManager.getInstance().bindDaemon().setPipTaskId(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** gives a stub activity the clone's context, application, theme and real intent, and tells the host */
    private void attachPlugActivity(Activity activity) {
        StubIntents.StubInfo info = StubIntents.parseStubInfo(activity.getIntent());
        if (info == null || !(info.componentInfo instanceof ActivityInfo)) {
            return;
        }
        ActivityInfo activityInfo = (ActivityInfo) info.componentInfo;
        try {
            Context packageContext = CRuntime.getPackageContext(activityInfo.packageName);
            if (packageContext != CRuntime.hostContext) {
                Context context = (Context) ContextImpl.getImpl.invoke(packageContext);
                PackageNameHelper.applyPackageName(context, activityInfo.packageName);
                ContextImpl.setOuterContext.invoke(context, activity);
                findField(ContextWrapper.class, "mBase").set(activity, context);
                // resources and theme are made again from the clone's package
                findField(ContextThemeWrapper.class, "mResources").set(activity, null);
                findField(ContextThemeWrapper.class, "mTheme").set(activity, null);
            }
            Application application = PlugManager.getInstance().makeApplication(activityInfo, activityInfo.packageName);
            if (application != null) {
                findField(Activity.class, "mApplication").set(activity, application);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activityInfo.getThemeResource() != 0) {
            activity.setTheme(activityInfo.getThemeResource());
        }
        info.intent.setExtrasClassLoader(activity.getClassLoader());
        activity.setIntent(info.intent);
        PlugManager.getInstance().onActivityCreate(ref.android.app.Activity.mToken.get(activity), activity, activityInfo, info);
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
