/*
 * Replaces the process's activity-manager interface with a proxy and attaches, per system method
 * name, a hook that rewrites arguments before the call, adjusts the result after it, or sets a
 * result of its own. install builds the handler around the current default interface and puts its
 * proxy into the framework singleton, and installHooks then fills the name-to-hook map, choosing
 * argument positions by SDK level. The activity, service and provider hooks resolve the target
 * through the package manager and branch three ways: plugin packages go through PlugManager, stub
 * intents and started plugin processes; host components get fixed answers; other apps pass on with
 * fixes or filtering. State a hook needs between its before and after steps lives in that hook's
 * fields or ThreadLocals.
 */
package com.py.chaos.plug.hook.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.TypedValue;

import com.py.chaos.host.activity.IServiceConnectionProxy;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.hook.android.hardware.CameraStub;
import com.py.chaos.plug.stub.ChooserActivityStub;
import com.py.chaos.filter.ActionFilter;
import com.py.chaos.filter.ActionNames;
import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.GmsPackages;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.util.IconUtils;
import com.py.chaos.host.service.ServiceManager2;
import com.py.chaos.host.service.ServiceRecord;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.NotificationProxy;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.bridge.BridgeHelper;
import com.py.chaos.plug.hook.android.content.provider.ProviderProxyFactory;
import com.py.chaos.plug.badge.BadgeHandler;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.PlugArgPkgHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.services.PackageChangeReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ref.RefField;
import ref.android.app.ActivityManagerL;
import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityManagerOreo;
import ref.android.app.ActivityThread;
import ref.android.app.IActivityManager;
import ref.android.app.LoadedApk;
import ref.android.content.ContentProviderHolderOreo;
import ref.android.content.pm.ParceledListSliceJBMR2;
import ref.android.content.pm.UserInfo;
import ref.android.os.UserHandle;
import ref.android.util.Singleton;

/**
 * Handler for the "activity" service; the hooks map is keyed by the proxied interface's method
 * names, so several names can share one hook class and a name missing from the map gets no hook.
 */
public class ActivityManagerHook extends ServiceProxyHandler {
    /**
     * Set only by install, and left null when no default activity-manager interface could be read.
     */
    static ActivityManagerHook instance;

    /**
     * Created only through install, which passes the current system interface as base; the service
     * name given to the superclass matches getServiceName.
     */
    protected ActivityManagerHook(Context hostContext, IInterface base) {
        super(hostContext, base, "activity");
    }

    /**
     * Returns the first entry that is usable: an activity or service from a package
     * PluginPackageManager does not hold, or one it holds that is enabled. Entries with neither
     * activityInfo nor serviceInfo are skipped, and a null or empty list, or one with no usable
     * entry, gives null. Example: for [disabled plugin activity, host activity] the disabled one
     * fails the test and the host activity is returned. Callers still recheck activityInfo or
     * serviceInfo on the result, since either kind may come back.
     */
    public static ResolveInfo findFirstUsableResolveInfo(List<ResolveInfo> list) {
        if (list != null) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                ResolveInfo info = list.get(i);
                if (info.activityInfo != null) {
                    // A package that is not a plugin counts as usable whatever its enabled state;
                    // only plugin components must be enabled.
                    if (!PluginPackageManager.getInstance().hasPackage(info.activityInfo.packageName) || info.activityInfo.isEnabled()) {
                        return info;
                    }
                } else if (info.serviceInfo != null) {
                    if (!PluginPackageManager.getInstance().hasPackage(info.serviceInfo.packageName) || info.serviceInfo.isEnabled()) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hooks the activity manager once per process; if getDefault yields null, nothing is replaced
     * and instance stays null.
     */
    public static void install(Context hostContext) {
        IInterface base = ActivityManagerNative.getDefault.invoke();
        if (base != null) {
            // The handler must exist before its binder wrapper's proxy can be put into the
            // framework singleton below.
            instance = new ActivityManagerHook(hostContext, base);
            // From Android 8 the default interface lives in the IActivityManagerSingleton field;
            // before that it lives in gDefault. Either way the Singleton's cached mInstance is
            // overwritten, so later lookups get the proxy.
            if (SdkChecks.isAndroid8OrLater()) {
                Singleton.mInstance.set(ActivityManagerOreo.IActivityManagerSingleton.get(), instance.getBinderWrapper().getProxy());
            } else {
                Singleton.mInstance.set(ActivityManagerNative.gDefault.get(), instance.getBinderWrapper().getProxy());
            }
            // Caches the same binder wrapper under "activity" so lookups by service name see the
            // proxy as well.
            cacheService("activity", instance.getBinderWrapper());
        }
    }

    /**
     * Fills the name-to-hook map. Registration order does not matter, but the SDK checks decide
     * which method names exist and which argument positions the position-based hooks use.
     */
    @Override
    public void installHooks() {
        hooks.put("startActivity", new StartActivityHook());
        hooks.put("startActivityAsUser", new StartActivityHook());
        hooks.put("startActivityAsCaller", new StartActivityHook());
        hooks.put("startActivityAndWait", new StartActivityHook());
        hooks.put("startActivityWithConfig", new StartActivityHook());
        hooks.put("startVoiceActivity", new VoiceActivityHook());
        // ConstantHook(false) is set for startNextMatchingActivity, so it reports that no next
        // activity was started.
        hooks.put("startNextMatchingActivity", new ConstantHook(false));
        hooks.put("startActivities", new StartActivitiesHook());
        hooks.put("finishActivity", new FinishActivityHook());
        hooks.put("startActivityIntentSender", new StartIntentSenderHook());
        // Positions for getIntentSender: uidIndex 0, package 1, intents 5, resolved types 6, flags
        // 7; the feature variants below shift the last three by one.
        hooks.put("getIntentSender", new IntentSenderHook(0, 1, 5, 6, 7));
        hooks.put("getPackageForIntentSender", new PackageForIntentSenderHook());
        hooks.put("getIntentForIntentSender", new IntentForIntentSenderHook());
        hooks.put("checkPermission", new PermissionCheckHook());
        hooks.put("checkPermissionWithToken", new PermissionCheckHook());
        hooks.put("registerReceiver", new RegisterReceiverHook());
        hooks.put("unregisterReceiver", new UnregisterReceiverHook());
        hooks.put("finishReceiver", new FinishReceiverHook());
        hooks.put("broadcastIntent", new BroadcastIntentHook());
        hooks.put("unbroadcastIntent", new UnbroadcastHook());
        // Android 11 adds the "WithFeature" variants, whose arguments sit one or more slots later;
        // those hooks subclass the base hooks and only change positions.
        if (SdkChecks.isAndroid11OrLater()) {
            hooks.put("registerReceiverWithFeature", new RegisterReceiverFeatureHook());
            hooks.put("getIntentSenderWithFeature", new IntentSenderFeatureHook());
            hooks.put("getHistoricalProcessExitReasons", new ArgPkgHook(0));
            hooks.put("broadcastIntentWithFeature", new BroadcastFeatureHook());
        }
        hooks.put("getCallingPackage", new CallingPackageHook());
        hooks.put("getCallingActivity", new CallingActivityHook());
        hooks.put("getAppTasks", new FirstArgPkgHook());
        hooks.put("getTasks", new TasksHook());
        hooks.put("getRecentTasks", new RecentTasksHook());
        hooks.put("getRunningAppProcesses", new RunningAppProcessesHook());
        hooks.put("getServices", new RunningServicesHook());
        // On Android 10+ getContentProvider carries the authority at 2 and a package at 1, which
        // is replaced with the host package. Before that the package index is -1 and, since
        // ContentProviderHook only rewrites when pkgIndex > 0, no package is replaced.
        if (SdkChecks.isAndroid10OrLater()) {
            hooks.put("getContentProvider", new ContentProviderHook(2, 1));
            hooks.put("getContentProviderExternal", new ContentProviderHook(0, 1));
        } else {
            hooks.put("getContentProvider", new ContentProviderHook(1, -1));
            hooks.put("getContentProviderExternal", new ContentProviderHook(0, -1));
        }
        hooks.put("bindService", new BindServiceHook());
        if (SdkChecks.isAndroid10OrLater()) {
            hooks.put("bindIsolatedService", new IsolatedBindServiceHook());
        }
        hooks.put("startService", new StartServiceHook());
        hooks.put("peekService", new PeekServiceHook());
        hooks.put("unbindService", new UnbindServiceHook());
        hooks.put("stopService", new StopServiceHook());
        hooks.put("stopServiceToken", new StopServiceTokenHook());
        hooks.put("setServiceForeground", new ServiceForegroundHook());
        hooks.put("handleIncomingUser", new ArgPkgHook(6));
        // putHook is used here and in the Android 12+ block, while other entries write hooks.put
        // directly.
        putHook("grantUriPermission", new ConstantHook(null));
        hooks.put("getPersistedUriPermissions", new FirstArgPkgHook());
        hooks.put("crashApplication", new ArgPkgHook(2));
        hooks.put("grantUriPermissionFromOwner", new PlugArgPkgHook(2));
        hooks.put("checkGrantUriPermission", new PlugArgPkgHook(1));
        hooks.put("navigateUpTo", new NavigateUpHook());
        hooks.put("setTaskDescription", new TaskDescriptionHook());
        hooks.put("updateConfiguration", new ConstantHook(null));
        hooks.put("isUserRunning", new UserRunningHook());
        hooks.put("getCurrentUser", new CurrentUserHook());
        hooks.put("setAppLockedVerifying", new AppLockVerifyHook());
        hooks.put("handleApplicationCrash", new ApplicationCrashHook());
        hooks.put("addPackageDependency", new ConstantHook(null));
        hooks.put("moveActivityTaskToBack", new MoveTaskToBackHook());
        hooks.put("shouldUpRecreateTask", new RecreateTaskHook());
        hooks.put("getPackageProcessState", new RunningAppProcessHook());
        hooks.put("registerUidObserver", new ConstantHook(null));
        hooks.put("unregisterUidObserver", new ConstantHook(null));
        hooks.put("setProcessImportant", new ConstantHook(null));
        if (SdkChecks.isAndroid10OrLater()) {
            // This name is registered only on Samsung builds, reusing the feature layout of
            // getIntentSender (intents 6, types 7, flags 8).
            if (SdkChecks.isSamsung()) {
                hooks.put("getIntentSenderWithSourceToken", new IntentSenderFeatureHook());
            }
            hooks.put("updateServiceGroup", new ServiceGroupHook());
        }
        // The current user id is always reported as 0, matching CurrentUserHook and
        // UserRunningHook, which only treat user 0 as present and running.
        hooks.put("getCurrentUserId", new ConstantHook(0));
        if (SdkChecks.isAndroid12OrLater()) {
            putHook("setActivityLocusContext", new ConstantHook(null));
            putHook("isBackgroundRestricted",new FirstArgPkgHook());
            // After getInfoForIntentSender returns, the creator package in the returned info is
            // replaced with the package PlugManager recorded for that sender, so a plugin sees its
            // own package as creator. The replacement happens only when a package was recorded and
            // differs from the one reported.
            putHook("getInfoForIntentSender", new MethodHook() {
                @Override
                public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
                    if (result != null) {
                        // args[0] is the sender interface; its binder is the key
                        // IntentSenderHook.afterInvoke stored with addIntentSender.
                        IInterface iface = (IInterface) args[0];
                        String superPkg = PlugManager.getInstance().getPackageForIntentSender(iface.asBinder());
                        String originPkg = ActivityManagerL.PendingIntentInfo.mCreatorPackage.get(result);
                        if (!TextUtils.isEmpty(superPkg) && !TextUtils.equals(superPkg, originPkg)) {
                            ActivityManagerL.PendingIntentInfo.mCreatorPackage.set(result,superPkg);
                        }
                    }
                    super.afterInvoke(who, method, args, result, context);
                    return result;
                }
            });
        }
        if (SdkChecks.isAndroid13OrLater()) {
            putHook("bindServiceInstance", new IsolatedBindServiceHook());
        }
        // finishActivityAffinity is registered on every SDK level.
        putHook("finishActivityAffinity", new FinishActivityAffinityHook());
    }

    @Override
    public String getServiceName() {
        return "activity";
    }

    @Override
    public boolean shouldInstallHooks() {
        return true;
    }

    /**
     * After the call, releases a binder passed as first argument from PlugManager's records; calls
     * without an IBinder first argument are left untouched. The result is returned unchanged.
     */
    public static class BinderReleaseHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder binder = (IBinder) args[0];
                PlugManager.getInstance().releaseBinder(binder);
            }
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }

    /**
     * Swaps the caller's connection for the proxy that BindServiceHook registered with
     * ServiceManager2. If no proxy exists for it, the result is set to null and the hook returns
     * true.
     */
    private static class ServiceGroupHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // instanceof is false for null, so the inner null check can never fail; non-connection
            // first arguments pass straight through.
            if (args != null && args.length > 0 && args[0] instanceof IServiceConnection) {
                IServiceConnection conn = (IServiceConnection) args[0];
                if (conn != null) {
                    IServiceConnectionProxy proxy = ServiceManager2.getInstance().getProxy(conn);
                    if (proxy == null) {
                        setResult(null);
                        return true;
                    }
                    args[0] = proxy;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Computes a process state for the package in args[0] from PlugManager's own process list
     * rather than the system's. Processes containing any hidden package are removed first, so a
     * hidden package always yields -1.
     */
    private static class RunningAppProcessHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0) {
                // A missing package argument leaves the hook returning false without a result;
                // otherwise a result is always set, -1 when nothing matches.
                String pkg = (String) args[0];
                List<ActivityManager.RunningAppProcessInfo> processInfoLists = PlugManager.getInstance().getRunningAppProcesses();
                int result = -1;
                if (processInfoLists != null) {
                    Iterator<ActivityManager.RunningAppProcessInfo> itor = processInfoLists.iterator();
                    // The iterator's remove is used so filtering does not break the loop; one
                    // hidden package in pkgList removes the whole process entry.
                    while (itor.hasNext()) {
                        ActivityManager.RunningAppProcessInfo item = itor.next();
                        if (item != null && item.pkgList != null) {
                            for (String itPkg : item.pkgList) {
                                if (ActionFilter.isHiddenPackage(itPkg)) {
                                    itor.remove();
                                    break;
                                }
                            }
                        }
                    }

                    // Map the importance of the last matching process to a process state.
                    for (ActivityManager.RunningAppProcessInfo info : processInfoLists) {
                        for (int i = info.pkgList.length - 1; i >= 0; i--) {
                            if (info.pkgList[i].equals(pkg)) {
                                int importance = info.importance;
                                // An importance not named below is returned as it is, since result
                                // already holds it when no branch matches.
                                result = importance;
                                if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                                    result = -1;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                                    result = 12;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                                    result = 10;
                                    break;
                                } else if (importance == 170) {
                                    result = 9;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
                                    result = 7;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                    result = 6;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING) {
                                    result = 5;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                                    result = 4;
                                    break;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    // Foreground gives 0; every branch ends at the break below, so
                                    // only one mapping applies per process.
                                    result = 0;
                                }
                                break;
                            }
                        }
                    }
                }
                setResult(result);
                return true;
            }
            return false;
        }
    }

    /**
     * For activity tokens PlugManager launched, shouldUpRecreateTask is answered false; other
     * tokens pass through to the superclass handling.
     */
    protected static class RecreateTaskHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder token = (IBinder) args[0];
                PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
                if (info != null) {
                    setResult(Boolean.FALSE);
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Tells PlugManager the task behind the token moves to the back, then lets the call go on; it
     * does not set a result itself.
     */
    protected static class MoveTaskToBackHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0) {
                if (args[0] instanceof IBinder) {
                    IBinder binder = (IBinder) args[0];
                    PlugManager.getInstance().moveTaskToBack(binder, true);
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Sets a null result but returns false, so, unlike the other hooks here that set a result, it
     * does not return true.
     */
    private class ApplicationCrashHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            setResult(null);
            return false;
        }
    }

    /**
     * Replaces the first String argument at or after position 0 with the host package; without
     * one, arguments stay as they are.
     */
    private class AppLockVerifyHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            int index = indexOfInstanceFrom(args, String.class, 0);
            if (index >= 0) {
                args[index] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Builds a UserInfo for user 0 with the primary flag only when the calling user is 0 and both
     * reflected types were found. In every other case the result is null. The hook always returns
     * true.
     */
    private class CurrentUserHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Object userInfo = null;
            if (UserInfo.TYPE != null && UserHandle.TYPE != null) {
                int userId = UserHandle.getCallingUserId.invoke();
                if (userId == 0) {
                    userInfo = UserInfo.ctor.newInstance(0, "user", UserInfo.FLAG_PRIMARY.get());
                }
            }
            setResult(userInfo);
            return true;
        }
    }

    /**
     * Reports only user 0 as running. A missing or non-Integer first argument leaves userId at -1,
     * giving false. Example: isUserRunning(10, ...) returns false.
     */
    private class UserRunningHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            int userId = -1;
            if (args.length >= 1) {
                Object arg = args[0];
                if (arg instanceof Integer) {
                    userId = (Integer) arg;
                }
            }
            setResult(userId == 0);
            return true;
        }
    }

    /**
     * Answers permission checks itself. WRITE_SETTINGS is always denied; contacts, SMS, call log,
     * calendar and location permissions are granted when the virtual device fakes that data;
     * everything else goes to PlugManager.checkPermission with the permission and the two integer
     * arguments.
     */
    private class PermissionCheckHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if ("android.permission.WRITE_SETTINGS".equals(args[0])) {
                setResult(PackageManager.PERMISSION_DENIED);
                return true;
            }
            // Calls whose first three arguments are not String, Integer, Integer go on to the
            // superclass handling instead of PlugManager.
            if (args == null || args.length <= 2 || !(args[0] instanceof String) || !(args[1] instanceof Integer) || !(args[2] instanceof Integer)) {
                return super.beforeInvoke(who, method, args, context);
            }
            String perm = (String) args[0];
            if (CRuntime.virtualDevice.isFakeContacts() && ("android.permission.READ_CONTACTS".equals(perm) || "android.permission.WRITE_CONTACTS".equals(perm))) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            } else if (CRuntime.virtualDevice.isFakeSms() && ("android.permission.READ_SMS".equals(perm) || "android.permission.SEND_SMS".equals(perm))) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            } else if (CRuntime.virtualDevice.isFakeCallLog() && ("android.permission.READ_CALL_LOG".equals(perm) || "android.permission.WRITE_CALL_LOG".equals(perm))) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            } else if (CRuntime.virtualDevice.isFakeCalendar() && ("android.permission.WRITE_CALENDAR".equals(perm) || "android.permission.READ_CALENDAR".equals(perm))) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            } else if (CRuntime.virtualDevice.getFakeLocationMode() != 0 && ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(perm) || "android.permission.ACCESS_FINE_LOCATION".equals(perm) || "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS".equals(perm) || "android.permission.ACCESS_COARSE_LOCATION".equals(perm))) {
                setResult(PackageManager.PERMISSION_GRANTED);
                return true;
            }
            setResult(PlugManager.getInstance().checkPermission((String) args[0], (Integer) args[1], (Integer) args[2]));
            return true;
        }
    }

    /**
     * Makes recents show the host app's label and icon instead of the plugin's, while keeping the
     * color the plugin chose.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    protected static class TaskDescriptionHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 1) {
                if (args[0] instanceof IBinder
                        && args[1] instanceof ActivityManager.TaskDescription) {
                    ActivityManager.TaskDescription oriDesc = (ActivityManager.TaskDescription) args[1];
                    PackageManager packageManager = CRuntime.hostContext.getPackageManager();
                    ApplicationInfo info = CRuntime.hostContext.getApplicationInfo();
                    // Label and logo come from the host ApplicationInfo, not from the calling
                    // activity.
                    String label = info.loadLabel(packageManager).toString();
                    Drawable icon = null;
                    try {
                        icon = info.loadLogo(packageManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the logo is null or loading it threw, the original TaskDescription is
                    // kept, so the label is only replaced together with the icon.
                    if (icon != null) {
                        Bitmap bitmap = IconUtils.createIcon(icon, CRuntime.hostContext);
                        args[1] = new ActivityManager.TaskDescription(label, bitmap, oriDesc.getPrimaryColor());
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Handles navigateUpTo for plugin activities: the target intent is resolved and, for an
     * enabled plugin activity, replaced with the stub intent from prepareActivityIntent.
     */
    protected static class NavigateUpHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // A stopped plugin client always gets false.
            if (PlugClient.isStoped()) {
                setResult(Boolean.FALSE);
                return true;
            }
            int index = indexOfInstanceFrom(args, Intent.class, 0);
            if (index >= 0 && args.length > index) {
                Intent intent = (Intent) args[index];
                // Intents the host itself recognises are passed on untouched, without resolving.
                if (ActionNames.isHostIntent(intent)) {
                    return false;
                }
                StubIntents.redirectFileUri(intent);
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    if (PluginPackageManager.getInstance().hasPackage(pkgName)) {
                        // A disabled plugin target answers false rather than starting anything.
                        if (!resolveInfo.activityInfo.isEnabled()) {
                            setResult(Boolean.FALSE);
                            return true;
                        }
                        // Fills in resolution details on the intent; an explicit component is
                        // added only when the intent has none, so later lookups hit the same
                        // activity.
                        PluginPackageManager.resolveResolveInfo(context, intent, resolveInfo);
                        if (intent.getComponent() == null) {
                            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        }
                        // The token is the first IBinder from position 1; without one, null is
                        // passed and -1 is used as request code.
                        int tokenIndex = indexOfInstanceFrom(args, IBinder.class, 1);
                        Intent stubIntent = PlugManager.getInstance().prepareActivityIntent(tokenIndex >= 0 ? (IBinder) args[tokenIndex] : null, intent, resolveInfo.activityInfo, null, -1);
                        if (stubIntent != null) {
                            args[index] = stubIntent;
                        } else {
                            // When PlugManager returns no stub intent, the call is answered true
                            // without the intent being replaced.
                            setResult(Boolean.TRUE);
                            return true;
                        }
                    } else if (CRuntime.isHostPackage(resolveInfo.activityInfo.packageName)) {
                        setResult(Boolean.FALSE);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns PlugManager's process list instead of the system's, with every process dropped whose
     * pkgList contains a hidden package.
     */
    private static class RunningAppProcessesHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            List<ActivityManager.RunningAppProcessInfo> processInfoLists = PlugManager.getInstance().getRunningAppProcesses();
            if (processInfoLists != null) {
                Iterator<ActivityManager.RunningAppProcessInfo> itor = processInfoLists.iterator();
                while (itor.hasNext()) {
                    ActivityManager.RunningAppProcessInfo item = itor.next();
                    if (item != null && item.pkgList != null) {
                        for (String itPkg : item.pkgList) {
                            if (ActionFilter.isHiddenPackage(itPkg)) {
                                itor.remove();
                                break;
                            }
                        }
                    }
                }
            }
            // This loop only builds a string per entry and changes nothing; the list is then set
            // as the result.
            for (ActivityManager.RunningAppProcessInfo info : processInfoLists) {
                String msg="getRunningAppProcesses "+info.uid+","+info.pid+","+
                        info.processName+","+ Arrays.toString(info.pkgList);
            }
            setResult(processInfoLists);
            return true;
        }
    }

    /**
     * When the first two arguments are Integers, answers getServices with
     * PlugManager.getServices(maxCount), dropping services whose package is hidden. Other layouts
     * go to the superclass handling.
     */
    private static class RunningServicesHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args == null || args.length <= 1) {
                return super.beforeInvoke(who, method, args, context);
            }
            if (args[0] instanceof Integer) {
                if (args[1] instanceof Integer) {
                    int maxCount = (Integer) args[0];
                    List<ActivityManager.RunningServiceInfo> serviceInfoList = PlugManager.getInstance().getServices(maxCount);
                    if (serviceInfoList != null) {
                        Iterator<ActivityManager.RunningServiceInfo> itor = serviceInfoList.iterator();
                        while (itor.hasNext()) {
                            ActivityManager.RunningServiceInfo info = itor.next();
                            // Entries are checked by the service component's package; a null entry
                            // is kept.
                            if (info != null && ActionFilter.isHiddenPackage(info.service.getPackageName())) {
                                itor.remove();
                            }
                        }
                    }
                    setResult(serviceInfoList);
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Answers getRecentTasks from PlugManager with the first two Integer arguments as the count
     * and flags, wrapped in a ParceledListSlice through its reflected constructor.
     */
    protected static class RecentTasksHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args == null || args.length <= 1) {
                return super.beforeInvoke(who, method, args, context);
            }
            if (args[0] instanceof Integer) {
                if (args[1] instanceof Integer) {
                    int maxNum = (Integer) args[0];
                    int flags = (Integer) args[1];
                    List<ActivityManager.RecentTaskInfo> recentTaskInfoList = PlugManager.getInstance().getRecentTasks(maxNum, flags);
                    setResult(ParceledListSliceJBMR2.ctor.newInstance(recentTaskInfoList));
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Answers getTasks from PlugManager's task list, using only the first argument as the count;
     * the second argument is only checked for type.
     */
    protected static class TasksHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args == null || args.length <= 1) {
                return super.beforeInvoke(who, method, args, context);
            }
            if (args[0] instanceof Integer) {
                if (args[1] instanceof Integer || args[1] instanceof Boolean) { // Android 12+: getTasks(int, boolean, boolean, int)
                    int taskCount = (Integer) args[0];
                    List<ActivityManager.RunningTaskInfo> taskInfoList = PlugManager.getInstance().getTasks(taskCount);
                    setResult(taskInfoList);
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }


    /**
     * Replaces a String first argument with the host package and always returns false.
     */
    protected static class HostPackageHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = PlugClient.getHostPkg();
            }
            return false;
        }
    }

    /**
     * Rebuilds getCallingActivity from PlugManager's launch record for the token. A record with
     * both calling package and calling activity gives that component.
     */
    protected static class CallingActivityHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // The token is cast without a length or type check, so this hook expects args[0] to be
            // an IBinder or null.
            IBinder token = (IBinder) args[0];
            PlugManager.ActivityLaunchInfo clientRecord = PlugManager.getInstance().getLaunchInfo(token);
            if (clientRecord != null) {
                if (clientRecord.callingPackage != null && clientRecord.callingActivity != null) {
                    setResult(new ComponentName(clientRecord.callingPackage, clientRecord.callingActivity));
                    return true;
                } else if (GmsPackages.isStoreOrGmsPackage(getPlugPkg())) {
                    if ("com.google.android.gms.signin.activity.SignInActivity".equals(clientRecord.activity.getComponentName().getClassName())) {
                        setResult(clientRecord.activity.getComponentName());
                        return true;
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Reports the calling package stored in PlugManager's launch record for the token; this may be
     * null when the record has no caller. Tokens without a record go to the superclass handling.
     */
    protected static class CallingPackageHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0) {
                if (args[0] instanceof IBinder) {
                    IBinder token = (IBinder) args[0];
                    PlugManager.ActivityLaunchInfo clientRecord = PlugManager.getInstance().getLaunchInfo(token);
                    if (clientRecord != null) {
                        setResult(clientRecord.callingPackage);
                        return true;
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Rewrites the intent of an unbroadcast call the same way BroadcastIntentHook targets
     * broadcasts, so the removal matches a sticky broadcast sent through the stub form. It always
     * returns false.
     */
    private static class UnbroadcastHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 1) {
                if (args[1] instanceof Intent) {
                    Intent originIntent = (Intent) args[1];
                    StubIntents.redirectFileUri(originIntent);
                    Intent intent = PlugManager.getInstance().mapBroadcastIntent(originIntent);
                    // A trailing Integer argument is set to 0, as BroadcastIntentHook does.
                    if (args[args.length - 1] instanceof Integer) {
                        args[args.length - 1] = 0;
                    }
                    // A mapped intent from PlugManager takes priority; the stub fallbacks run only
                    // when mapping gives null.
                    if (intent != null) {
                        args[1] = intent;
                    } else {
                        ComponentName component = originIntent.getComponent();
                        String pkg=originIntent.getPackage();
                        if (component != null) {
                            if (PluginPackageManager.getInstance().hasPackage(component.getPackageName())) {
                                args[1] = StubIntents.createStubActionIntent(component, originIntent);
                            }
                        }else if(pkg!=null){
                            if (PluginPackageManager.getInstance().hasPackage(pkg)) {
                                args[1]=StubIntents.createStubPackageIntent(pkg,originIntent);
                            }
                        }else if(PlugManager.getInstance().hasPluginReceiver(originIntent)){
                            // The pkg passed here is always null because this branch is only
                            // reached when the intent has no package.
                            args[1]=StubIntents.createStubPackageIntent(pkg,originIntent);
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Rewrites broadcasts so plugin receivers get them through stub intents. The three fields are
     * argument positions: 1, 2, 7 for the base call, 2, 3, 8 for the feature variant.
     */
    private static class BroadcastIntentHook extends MethodHook {
        int intentIndex = 1;
        int typeIndex = 2;
        int permissionsIndex = 7;

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // A stopped client answers 0 and sends nothing.
            if (PlugClient.isStoped()) {
                setResult(0);
                return true;
            }
            // The positions are fields, so the feature subclass overwrites them on its first call
            // and keeps them afterwards.
            if (isFeatureEnabled()) {
                intentIndex = 2;
                typeIndex = 3;
                permissionsIndex = 8;
            }

            Intent intent = (Intent) args[intentIndex];
            String type = (String) args[typeIndex];
            // A resolved type in its own argument is folded into the intent so later matching sees
            // data and type together.
            if (type != null) {
                intent.setDataAndType(intent.getData(), type);
            }
            StubIntents.redirectFileUri(intent);
            // Required receiver permissions are cleared, whether given as one String or an array.
            if (args[permissionsIndex] instanceof String || args[permissionsIndex] instanceof String[]) {
                args[permissionsIndex] = null;
            }
            if (args[args.length - 1] instanceof Integer) {
                args[args.length - 1] = 0;
            }

            // Order matters: badge intents are consumed first, then broadcasts PlugManager maps,
            // and both are answered 0 at once without going further.
            if (BadgeHandler.dispatch(intent)) {
                setResult(0);
                return true;
            }
            Intent mappedIntent = PlugManager.getInstance().mapBroadcastIntent(intent);
            if (mappedIntent != null) {
                setResult(0);
                return true;
            }
            ComponentName component = intent.getComponent();
            String intentPkg=intent.getPackage();
            if (component != null) {
                // An explicit broadcast to a plugin component becomes a stub action intent; if the
                // intent has a selector, its package is first set to the component's package.
                if (PluginPackageManager.getInstance().hasPackage(component.getPackageName())) {
                    if(intent.getSelector()!=null){
                        intent.setPackage(component.getPackageName());
                    }
                    args[intentIndex] = StubIntents.createStubActionIntent(component, intent);
                }
            }else if(intentPkg!=null){
                if(PluginPackageManager.getInstance().hasPackage(intentPkg)){
                    args[intentIndex] = StubIntents.createStubPackageIntent(intentPkg, intent);
                }
            }else if(PlugManager.getInstance().hasPluginReceiver(intent)){
                args[intentIndex] = StubIntents.createStubPackageIntent(intentPkg, intent);
            }else if(intent.getAction()!=null){
                if(ActionFilter.isBlockedAction(intent.getAction())){
                   setResult(0);
                   return true;
                }
            }
            return false;
        }

        /**
         * Overridden to true by BroadcastFeatureHook to switch to the shifted positions.
         */
        public boolean isFeatureEnabled() {
            return false;
        }
    }


    /**
     * Same rewriting as BroadcastIntentHook with each position one slot later.
     */
    private static class BroadcastFeatureHook extends BroadcastIntentHook {

        private BroadcastFeatureHook() {
            super();
        }

        @Override
        public boolean isFeatureEnabled() {
            return true;
        }

    }

    /**
     * When PlugManager finishes the receiver token itself, the call is answered null; otherwise it
     * goes to the superclass handling.
     */
    private static class FinishReceiverHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder token = (IBinder) args[0];
                if (PlugManager.getInstance().finishReceiver(token)) {
                    setResult(null);
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Drops the receiver from PlugManager's registry, then lets the call go on.
     */
    private static class UnregisterReceiverHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IInterface iIntentReceiver = (IInterface) args[0];
            PlugManager.getInstance().unregisterReceiver(iIntentReceiver);
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Registers receivers under the host package while keeping plugin-side bookkeeping.
     * beforeInvoke stores the caller's package in a field, and afterInvoke uses it to unwrap a
     * returned sticky intent. The positions default to 2, 3, 4 and change in feature mode.
     */
    private static class RegisterReceiverHook extends MethodHook {
        int receiverIndex = 2;
        int filterIndex = 3;
        int permissionIndex = 4;
        private String originalPackage;

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // A sticky intent returned by the system is unwrapped from its stub form using the
            // package saved in beforeInvoke.
            if (result instanceof Intent) {
                Intent intent = (Intent) result;
                result = StubIntents.unwrapStubIntent(originalPackage, intent);
            }
            // The filter is restored after the call, whatever the result; this reads
            // args[filterIndex], so the positions set in beforeInvoke must still hold.
            ComponentHelper.restoreIntentFilter((IntentFilter) args[filterIndex]);
            super.afterInvoke(who, method, args, result, context);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // The caller's package is kept for afterInvoke and replaced with the context package
            // before the call.
            originalPackage = (String) args[1];
            args[1] = context.getPackageName();
            // Feature layouts: Android 12+ uses 4, 5, 6, Android 11 uses 3, 4, 5. An earlier SDK
            // in feature mode keeps the default positions.
            if (isFeatureMode()) {
                if (SdkChecks.isAndroid12OrLater()) {
                    receiverIndex = 4;
                    filterIndex = 5;
                    permissionIndex = 6;
                } else if (SdkChecks.isAndroid11OrLater()) {
                    receiverIndex = 3;
                    filterIndex = 4;
                    permissionIndex = 5;
                }
            }
            IIntentReceiver receiver = (IIntentReceiver) args[receiverIndex];
            IntentFilter filter = (IntentFilter) args[filterIndex];
            // The broadcast permission is always cleared.
            args[permissionIndex] = null;
            if (receiver != null) {
                // the dispatcher hands each broadcast to PackageChangeReceiver, which gives the clone's receiver its own intent
                Object dispatcher = LoadedApk.ReceiverDispatcher.InnerReceiver.mDispatcher.get(receiver).get();
                LoadedApk.ReceiverDispatcher.mReceiver.set(dispatcher, new PackageChangeReceiver(context, LoadedApk.ReceiverDispatcher.mReceiver.get(dispatcher)));
                // PlugManager records the receiver and filter after the dispatcher is wrapped; a
                // null receiver is neither wrapped nor recorded.
                PlugManager.getInstance().registerReceiver(receiver, filter);
            }
            return super.beforeInvoke(who, method, args, context);
        }

        /**
         * Overridden to true by RegisterReceiverFeatureHook.
         */
        public boolean isFeatureMode() {
            return false;
        }
    }

    private static class RegisterReceiverFeatureHook extends RegisterReceiverHook {

        private RegisterReceiverFeatureHook() {
            super();
        }

        @Override
        public boolean isFeatureMode() {
            return true;
        }
    }

    /**
     * Prepares startActivityIntentSender. Positions are token 5, intent 3, options 10 on Android
     * 8+, and 4, 2, 9 before.
     */
    protected static class StartIntentSenderHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            int iBinderIndex = -1;
            int intentIndex = -1;
            int optionsIndex = -1;
            if (SdkChecks.isAndroid8OrLater()) {
                iBinderIndex = 5;
                intentIndex = 3;
                optionsIndex = 10;
            } else {
                iBinderIndex = 4;
                intentIndex = 2;
                optionsIndex = 9;
            }
            IBinder iBinder = (IBinder) args[iBinderIndex];
            Intent intent = (Intent) args[intentIndex];
            // A null fill-in intent is replaced with an empty one so caller info can be attached.
            if (intent == null) {
                intent = new Intent();
                args[intentIndex] = intent;
            }
            Bundle bundle = (Bundle) args[optionsIndex];
            // Without options, the calling activity's theme supplies open enter and exit
            // animations, turned into an ActivityOptions bundle. A missing record, activity or
            // animation style leaves options null.
            if (null == bundle) {
                PlugManager.ActivityLaunchInfo clientRecord = PlugManager.getInstance().getLaunchInfo(iBinder);
                if (clientRecord != null && clientRecord.activity != null) {
                    TypedValue outValue = new TypedValue();
                    if (clientRecord.activity.getTheme().resolveAttribute(android.R.attr.windowAnimationStyle, outValue, true)) {
                        TypedArray a = clientRecord.activity.getTheme().obtainStyledAttributes(outValue.data, new int[]{
                                android.R.attr.activityOpenEnterAnimation,
                                android.R.attr.activityOpenExitAnimation});
                        // The options are made from the initial application's base context;
                        // getResourceId(index, 0) yields 0 when the theme lacks that animation.
                        args[optionsIndex] = ActivityOptions.makeCustomAnimation(ActivityThread.mInitialApplication.get(CRuntime.activityThread).getBaseContext(), a.getResourceId(0, 0), a.getResourceId(1, 0)).toBundle();
                        a.recycle();
                    }
                }
            }
            // Caller info is attached with the bundle as it arrived, so null even when options
            // were just built above.
            StubIntents.attachCallerInfo(intent, iBinder, bundle);
            args[intentIndex] = intent;
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Reports the finish to CRuntime and PlugManager before the call, and afterwards applies the
     * close animation of the task's theme.
     */
    protected static class FinishActivityHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IBinder token = (IBinder) args[0];
            CRuntime.onFinishActivity(token);
            PlugManager.getInstance().finishActivity(token);
            return false;
        }

        /**
         * Reads the task theme PlugManager keeps for the activity's task and, when positive,
         * applies its close enter and exit animations through overridePendingTransition.
         */
        private void applyCloseAnimation(IBinder token) {
            if (token != null) {
                PlugManager.ActivityLaunchInfo clientRecord = PlugManager.getInstance().getLaunchInfo(token);
                if (clientRecord != null && clientRecord.activity != null) {
                    Activity plugActivity = clientRecord.activity;
                    int theme = PlugManager.getInstance().getTaskTheme(plugActivity.getTaskId(), token, -1, true);
                    if (theme > 0) {
                        TypedValue outValue = new TypedValue();
                        Resources.Theme newTheme = clientRecord.activity.getResources().newTheme();
                        newTheme.applyStyle(theme, true);
                        if (newTheme.resolveAttribute(android.R.attr.windowAnimationStyle, outValue, true)) {
                            TypedArray a = newTheme.obtainStyledAttributes(outValue.data, new int[]{
                                    android.R.attr.activityCloseEnterAnimation,
                                    android.R.attr.activityCloseExitAnimation});
                            clientRecord.activity.overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
                            a.recycle();
                        }
                    }
                }
            }
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            if (args != null && args.length > 0) {
                if (args[0] instanceof IBinder) {
                    IBinder token = (IBinder) args[0];
                    applyCloseAnimation(token);
                }
            }
            // The token is passed to the instrumentation proxy even when args[0] is not an
            // IBinder, unlike the check above.
            InstrumentationProxy.get().onPipFinish((IBinder) args[0]);
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }

    /**
     * Only replaces a String first argument with the context package and returns false, so none of
     * StartActivityHook's resolving runs. Because this method never sets the inherited
     * ThreadLocals, the inherited afterInvoke's animation step finds no token and returns early.
     */
    protected static class VoiceActivityHook extends StartActivityHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            int packageIndex = 0;
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[packageIndex] = context.getPackageName();
            }
            return false;
        }
    }

    /**
     * Handles setServiceForeground for plugin services by posting the foreground state to
     * ServiceManager2 itself. The layout is component, ServiceRecord, id, notification or null,
     * then a remove flag.
     */
    private static class ServiceForegroundHook extends MethodHook {

        /**
         * A notification counts as showing content if it has a contentView or the rebuild flag in
         * extras; otherwise only the application info extra can make it count.
         */
        private boolean hasDisplayableContent(Notification n) {
            if ((n.contentView == null) && !n.extras.getBoolean("android.rebuild.contentView")) {
                return (n.extras.getParcelable("android.appInfo") != null);
            }
            return true;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 4 && args[0] instanceof ComponentName) {
                if (args[1] instanceof ServiceRecord && args[2] instanceof Integer &&
                        (args[3] == null || args[3] instanceof Notification)) {

                    ComponentName componentName = (ComponentName) args[0];
                    int id = (Integer) args[2];
                    Notification n = (Notification) args[3];
                    boolean removeNotification;
                    // Before Android 7 the last argument is a Boolean; later it is an int flag,
                    // and only STOP_FOREGROUND_REMOVE means remove.
                    if (!SdkChecks.isAndroid7OrLater()) {
                        removeNotification = (Boolean) args[4];
                    } else {
                        removeNotification = ((Integer) args[4]) == Service.STOP_FOREGROUND_REMOVE;
                    }
                    // Services of the host itself pass on unchanged and get no result set here.
                    if (TextUtils.equals(componentName.getPackageName(), getHostPkg())) {
                        return false;
                    }
                    // Foreground needs all four conditions. Example: id 5 with a notification
                    // whose icon is 0 gives false, so the service is not marked foreground even
                    // though the notification is still posted.
                    boolean foreground = id != 0 && n != null && hasDisplayableContent(n) && n.icon != 0;
                    if (n != null) {
                        // Before Android 6 the rewrite returns a new notification; from 6 on,
                        // rewriteAll changes the given one in place.
                        if(!SdkChecks.isAndroid6OrLater()){
                            n =NotificationProxy.rewriteNotification(componentName.getPackageName(), n, true);
                        }else {
                            NotificationProxy.rewriteAll(componentName.getPackageName(), id, null, n, true);
                        }
                    }
                    // A null return from fixNotification2 keeps the rewritten notification.
                    Notification fixedNotification = NotificationProxy.getInstance().fixNotification2(getPlugPkg(), n);
                    if (fixedNotification == null) {
                        fixedNotification = n;
                    }
                    ServiceManager2.getInstance().postForeground(componentName, foreground, id, fixedNotification, removeNotification);
                    setResult(null);
                    return true;
                }

            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Stops a plugin service by token through PlugManager. The service is found by querying its
     * component; on Android 13+, when the query yields nothing, ComponentHelper looks it up
     * directly.
     */
    private static class StopServiceTokenHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 2 && args[0] instanceof ComponentName) {
                if (args[1] instanceof ServiceRecord && args[2] instanceof Integer) {
                    ComponentName componentName = (ComponentName) args[0];
                    ServiceRecord record = (ServiceRecord) args[1];
                    int startId = (Integer) args[2];
                    ServiceInfo serviceInfo=null;
                    List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(new Intent().setComponent(componentName), PackageManager.MATCH_DISABLED_COMPONENTS);
                    if(resolveInfoList!=null && !resolveInfoList.isEmpty()){
                        ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                        if(resolveInfo!=null){
                            serviceInfo=resolveInfo.serviceInfo;
                        }
                    }else if(SdkChecks.isAndroid13OrLater()){
                        serviceInfo = ComponentHelper.findServiceInfo(componentName);
                    }
                    if (serviceInfo != null) {
                        // Enabled plugin services report stopService's result; disabled ones
                        // answer false.
                        if (PluginPackageManager.getInstance().hasPackage(componentName.getPackageName())) {
                            if (serviceInfo.isEnabled()) {
                                setResult(PlugManager.getInstance().stopService(serviceInfo.processName, componentName, startId));
                                return true;
                            } else {
                                setResult(Boolean.FALSE);
                                return true;
                            }
                        } else if (CRuntime.isHostPackage(serviceInfo.packageName)) {
                            if (!PlugClient.isStoped()) {
                                setResult(Boolean.FALSE);
                                return true;
                            }
                        }
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Handles stopService by intent. Result 1 or 0 comes from PlugManager for plugin services, 0
     * for disabled ones, and -1 for host services; other services go on.
     */
    private static class StopServiceHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 2 && args[1] instanceof Intent) {
                if (args[2] == null || args[2] instanceof String) {
                    Intent intent = (Intent) args[1];
                    String type = (String) args[2];
                    // The separate resolved type is merged into the intent before querying so
                    // type-based filters match.
                    if (type != null) {
                        intent.setDataAndType(intent.getData(), type);
                    }
                    StubIntents.redirectFileUri(intent);
                    List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                    ServiceInfo serviceInfo=null;
                    if(resolveInfoList!=null && !resolveInfoList.isEmpty()){
                        ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                        if(resolveInfo!=null){
                            serviceInfo=resolveInfo.serviceInfo;
                        }
                    }else if(SdkChecks.isAndroid13OrLater()){
                        serviceInfo = ComponentHelper.findServiceInfo(intent.getComponent());
                    }
                    if (serviceInfo != null) {
                        if (PluginPackageManager.getInstance().hasPackage(serviceInfo.packageName)) {
                            if (serviceInfo.isEnabled()) {
                                String processName = serviceInfo.processName;
                                boolean result = PlugManager.getInstance().stopService(processName, new ComponentName(serviceInfo.packageName, serviceInfo.name), -1);
                                setResult(result ? 1 : 0);
                                return true;
                            } else {
                                setResult(0);
                                return true;
                            }
                        } else if (CRuntime.isHostPackage(serviceInfo.packageName)) {
                            setResult(-1);
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Starts plugin services in a plugin process through a stub intent. resolvedService is an
     * instance field shared by beforeInvoke and afterInvoke, and afterInvoke returns its real
     * component instead of the stub's.
     */
    private static class StartServiceHook extends MethodHook {
        ServiceInfo resolvedService;

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // A non-null result paired with a resolved service is replaced by the resolved package
            // and class, so the caller never sees the stub component.
            if (result != null && resolvedService != null) {
                return new ComponentName(resolvedService.packageName, resolvedService.name);
            }

            super.afterInvoke(who, method, args, result, context);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Cleared first so a stale service from an earlier call cannot change this call's
            // result.
            resolvedService = null;
            if (PlugClient.isStoped()) {
                setResult(null);
                return true;
            } else {
                Intent intent = null;
                if (args[1] instanceof Intent) {
                    intent = (Intent) args[1];
                }
                if (args[2] instanceof String) {
                    String type = (String) args[2];
                    if (type != null) {
                        intent.setDataAndType(intent.getData(), type);
                    }
                }
                // A true Boolean at position 3 is changed to false; other values are left.
                if (args[3] instanceof Boolean) {
                    if ((Boolean) args[3]) {
                        args[3] = Boolean.FALSE;
                    }
                }
                StubIntents.redirectFileUri(intent);
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                if(resolveInfoList==null || resolveInfoList.isEmpty()){
                    if(SdkChecks.isAndroid13OrLater()){
                        resolvedService = ComponentHelper.findServiceInfo(intent.getComponent());
                    }
                }else{
                    ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                    if(resolveInfo!=null){
                        resolvedService=resolveInfo.serviceInfo;
                    }
                }
                if (resolvedService != null) {
                    if (PluginPackageManager.getInstance().hasPackage(resolvedService.packageName)) {
                        if (!resolvedService.isEnabled()) {
                            setResult(null);
                            return true;
                        }
                        PlugManager plugManager = PlugManager.getInstance();
                        // startPluginProcess returns a slot; a negative slot means no process was
                        // obtained and the start is answered null.
                        int serviceSlot = plugManager.startPluginProcess(resolvedService.packageName, resolvedService.processName, true, ComponentHelper.getServiceLaunchInfo(resolvedService, intent));
                        if (serviceSlot < 0) {
                            setResult(null);
                            return true;
                        }
                        // The stub intent built from slot, original intent and service info is
                        // what the system starts.
                        args[1] = StubIntents.createServiceIntent(serviceSlot, intent, resolvedService);
                        ComponentName componentName=intent.getComponent();
                        if(componentName==null){
                            componentName = new ComponentName(resolvedService.packageName,resolvedService.name);
                        }
                        // The started flag is kept under the intent's explicit component, or the
                        // resolved one if the intent was implicit.
                        ServiceManager2.getInstance().setServiceStarted(componentName, true);
                    } else {
                        if (CRuntime.isHostPackage(resolvedService.packageName)) {
                            // A host stub service whose pid matches this client's pid is not
                            // started again; result null.
                            if (ActionNames.getStubPid(resolvedService.name) == PlugClient.getCPid()) {
                                resolvedService=null;
                                setResult(null);
                                return true;
                            }
                        }
                        else if (ActionFilter.isBlockedService(resolvedService.packageName, intent)) {
                            resolvedService=null;
                            setResult(null);
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Swaps the connection for the proxy ServiceManager2 removes and returns, and drops
     * PlugManager's record under the original connection.
     */
    private static class UnbindServiceHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IServiceConnection conn = (IServiceConnection) args[0];
            if (conn != null) {
                args[0] = ServiceManager2.getInstance().removeProxy(conn);
                PlugManager.getInstance().removeServiceConnection(conn);
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Bind variant for isolated services. Its position 7 carries the host package, and isIsolated
     * changes how BindServiceHook writes the package and handles isolated plugin services.
     */
    private static class IsolatedBindServiceHook extends BindServiceHook {
        private IsolatedBindServiceHook() {
            super();
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Position 7 is set here, and BindServiceHook sets it again because isIsolated is
            // true.
            args[7] = PlugClient.getHostPkg();
            return super.beforeInvoke(who, method, args, context);
        }

        @Override
        boolean isIsolated() {
            return true;
        }
    }

    /**
     * Handles peekService: blocked or self-stub services give null, and otherwise the target is
     * marked started in ServiceManager2 before the call goes on.
     */
    private static class PeekServiceHook extends MethodHook {

        ServiceInfo resolvedService = null;

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (PlugClient.isStoped()) {
                setResult(null);
                return true;
            }
            if (args != null) {
                // The type is taken from the slot right after the first Intent.
                int index = indexOfInstanceFrom(args, Intent.class, 0);
                Intent intent = (Intent) args[index];
                String type = (String) args[index + 1];
                String hostPkg = PlugClient.getHostPkg();
                if (type != null) {
                    intent.setDataAndType(intent.getData(), type);
                }
                StubIntents.redirectFileUri(intent);
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                if (resolveInfo != null && resolveInfo.serviceInfo != null) {
                    resolvedService = resolveInfo.serviceInfo;
                    // Only non-plugin services are filtered here; plugin services fall through to
                    // be marked started with no stub rewriting.
                    if (!PluginPackageManager.getInstance().hasPackage(resolvedService.packageName)) {
                        if (CRuntime.isHostPackage(resolvedService.packageName)) {
                            if (ActionNames.getStubPid(resolvedService.name) == PlugClient.getCPid()) {
                                resolvedService=null;
                                setResult(null);
                                return true;
                            }
                        }
                        if (ActionFilter.isBlockedService(resolvedService.packageName, intent)) {
                            resolvedService=null;
                            setResult(null);
                            return true;
                        }
                    }
                }

                ComponentName componentName=intent.getComponent();
                if(componentName==null){
                    componentName = new ComponentName(resolvedService.packageName,resolvedService.name);
                }
                ServiceManager2.getInstance().setServiceStarted(componentName, true);
            }
            return super.beforeInvoke(who, method, args, context);
        }

    }

    /**
     * Binds plugin services through stub intents in a plugin process and wraps each connection in
     * a proxy. Positions are counted from the first Intent: type at +1, connection at +2, flags at
     * +3.
     */
    private static class BindServiceHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (PlugClient.isStoped()) {
                setResult(0);
                return true;
            } else {
                int intentFromIndex = indexOfInstanceFrom(args, Intent.class, 0);
                Intent intent = (Intent) args[intentFromIndex];
                String videoListPkg="com.samsung.android.videolist";
                String videoPkg="com.samsung.android.video";
                // For the two listed plugin packages, binds whose component is blocked are
                // answered 0.
                if(TextUtils.equals(videoListPkg,PlugClient.getPlugPkg())){
                    boolean inList= ActionFilter.isBlockedComponent(intent.getComponent());
                    if(inList){
                        setResult(0);
                        return true;
                    }
                }else if(TextUtils.equals(videoPkg,PlugClient.getPlugPkg())){
                    boolean inList= ActionFilter.isBlockedComponent(intent.getComponent());
                    if(inList){
                        setResult(0);
                        return true;
                    }
                }
                // The package argument is set to the host package at 7 for the isolated variant
                // and at 6 otherwise.
                if (isIsolated()) {
                    args[7] = getHostPkg();
                } else {
                    args[6] = getHostPkg();
                }
                String type = (String) args[intentFromIndex + 1];
                if (type != null) {
                    intent.setDataAndType(intent.getData(), type);
                }
                StubIntents.redirectFileUri(intent);
                ServiceInfo serviceInfo=null;
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                if(resolveInfoList!=null && !resolveInfoList.isEmpty()){
                    ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                    if(resolveInfo!=null) {
                        serviceInfo = resolveInfo.serviceInfo;
                    }
                }else if(SdkChecks.isAndroid13OrLater()){
                    serviceInfo = ComponentHelper.findServiceInfo(intent.getComponent());
                }
                IServiceConnectionProxy proxy=null;
                int connectionFromIndex = intentFromIndex + 2;
                IServiceConnection serviceConnection = (IServiceConnection) args[connectionFromIndex];
                // The caller's connection is always replaced, even by null when ServiceManager2
                // has no proxy; when both exist, the proxy learns the real component.
                if(serviceConnection!=null){
                    proxy = ServiceManager2.getInstance().getProxy(serviceConnection);
                    if (proxy != null) {
                        if(serviceInfo!=null){
                            proxy.setOriComponentName(new ComponentName(serviceInfo.packageName, serviceInfo.name));
                        }
                    }
                    args[connectionFromIndex] = proxy;
                }
                if (serviceInfo != null) {
                    if (PluginPackageManager.getInstance().hasPackage(serviceInfo.packageName)) {
                        // For isolated binds to plugin services flagged isolated, position 6 is
                        // cleared.
                        if (isIsolated() && (serviceInfo.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) != 0) {
                            args[6] = null;
                            if (proxy != null) {
                                proxy.setOriComponentName(new ComponentName(serviceInfo.packageName, serviceInfo.name));
                            }
                        }
                        if (!serviceInfo.isEnabled()) {
                            setResult(0);
                            return true;
                        }
                        PlugManager plugManager = PlugManager.getInstance();
                        // A negative slot means the plugin process could not be started, answered
                        // 0.
                        int serviceSlot = plugManager.startPluginProcess(serviceInfo.packageName, serviceInfo.processName, true, ComponentHelper.getServiceLaunchInfo(serviceInfo, intent));
                        if (serviceSlot < 0) {
                            setResult(0);
                            return true;
                        }
                        args[intentFromIndex] = StubIntents.createServiceIntent(serviceSlot, intent, serviceInfo);
                        // Records the original connection, not the proxy, under the slot and
                        // component; UnbindServiceHook removes it by the same object.
                        plugManager.addServiceConnection(serviceConnection, serviceSlot, new ComponentName(serviceInfo.packageName, serviceInfo.name));
                        Object bindFlags = args[intentFromIndex + 3];
                        // Record the bind flags and pass them on without the high bits.
                        if (bindFlags != null && bindFlags instanceof Long) {
                            long flags = (long) bindFlags;
                            ComponentName componentName=intent.getComponent();
                            if(componentName==null){
                                componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                            }
                            ServiceManager2.getInstance().setActivityTime(componentName, flags);
                            if ((0xffffffff80000000L & flags) != 0) {
                                args[intentFromIndex + 3] = flags & 0x7fffffff;
                            }
                        }else{
                            // A null flags argument here would throw when unboxed.
                            int flags = (int) bindFlags;
                            ComponentName componentName=intent.getComponent();
                            if(componentName==null){
                                componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                            }
                            ServiceManager2.getInstance().setActivityTime(componentName, flags);
                            if ((flags & 0x80000000) != 0) {
                                args[intentFromIndex + 3] = flags & 0x7fffffff;
                            }
                        }
                    } else {
                        // Host stub services in this client's own pid and blocked services both
                        // answer 0.
                        if (CRuntime.isHostPackage(serviceInfo.packageName)
                                && ActionNames.getStubPid(serviceInfo.name) == PlugClient.getCPid()) {
                            setResult(0);
                            return true;
                        }
                        if (ActionFilter.isBlockedService(serviceInfo.packageName, intent)) {
                            setResult(0);
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }

        /**
         * Overridden by IsolatedBindServiceHook to select position 7 and the isolated-process
         * handling.
         */
        boolean isIsolated() {
            return false;
        }
    }

    /**
     * Resolves content providers. The resolved ProviderInfo, authority and skip flag are
     * ThreadLocals, so concurrent calls on different threads keep separate values between before
     * and after.
     */
    private static class ContentProviderHook extends MethodHook {

        private final ThreadLocal<ProviderInfo> providerInfo = new ThreadLocal<>();
        private final ThreadLocal<String> authority = new ThreadLocal<>();
        private int authorityIndex = 1;
        private int pkgIndex = -1;
        final ThreadLocal<Boolean> skipProxy = new ThreadLocal<>();

        /**
         * authIndex is the authority position; pkgIndex is a package position rewritten only when
         * greater than 0, so -1 and 0 disable the rewrite.
         */
        ContentProviderHook(int authIndex, int pkgIndex) {
            this.authorityIndex = authIndex;
            this.pkgIndex = pkgIndex;
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // When skipProxy is true the holder comes back untouched.
            if (!Boolean.TRUE.equals(skipProxy.get())) {
                ProviderInfo providerInfo = this.providerInfo.get();
                String authority = this.authority.get();
                RefField<IInterface> providerRefField;
                RefField<ProviderInfo> providerInfoRefField;
                if (SdkChecks.isAndroid8OrLater()) {
                    providerRefField = ContentProviderHolderOreo.provider;
                    providerInfoRefField = ContentProviderHolderOreo.info;
                } else {
                    providerRefField = IActivityManager.ContentProviderHolder.provider;
                    providerInfoRefField = IActivityManager.ContentProviderHolder.info;
                }
                if (result != null) {
                    IInterface oriProvider = providerRefField.get(result);
                    // A holder without a provider interface gets the plugin ProviderInfo, and null
                    // is returned instead of the holder.
                    if (oriProvider == null) {
                        providerInfoRefField.set(result, providerInfo);
                        return null;
                    } else {
                        // No ProviderInfo means the authority was not a plugin's, so the system
                        // provider is wrapped; otherwise the plugin provider is acquired and
                        // wrapped, leaving the holder as is when acquisition gives null.
                        if (providerInfo == null) {
                            providerRefField.set(result, ProviderProxyFactory.wrapSystemProvider(context, authority, oriProvider));
                        } else {
                            IInterface provider = PlugManager.getInstance().acquireProvider(providerInfo);
                            if (provider != null) {
                                providerRefField.set(result, ProviderProxyFactory.wrapPluginProvider(context, PlugClient.getPlugPkg(), provider, authority));
                                providerInfoRefField.set(result, providerInfo);
                            }
                        }
                    }
                }
            }
            super.afterInvoke(who, method, args, result, context);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // ThreadLocals are reset at the start of each call so afterInvoke never sees values
            // left by an earlier call on this thread.
            skipProxy.set(false);
            providerInfo.set(null);
            String authority = (String) args[authorityIndex];
            this.authority.set(authority);
            if (PlugClient.isStoped()) {
                setResult(null);
                return true;
            }
            // The framework's own authorities are passed on unchanged and marked to skip wrapping.
            if (TextUtils.equals(authority, ActionNames.PROVIDER_AUTHORITY)
                    || TextUtils.equals(authority, ActionNames.STUB_AUTHORITY)
                    || TextUtils.equals(authority, ActionNames.EMPTY_PROVIDER_AUTHORITY)) {
                skipProxy.set(true);
                return false;
            }
            if (ActionFilter.isBlockedAuthority(authority)) {
                setResult(null);
                return true;
            }
            if (pkgIndex > 0) {
                args[pkgIndex] = PlugClient.getHostPkg();
            }
            // Authorities the package manager cannot resolve go on unchanged, but still with the
            // package rewritten above.
            ProviderInfo resolvedProviderInfo = context.getPackageManager().resolveContentProvider(authority, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (resolvedProviderInfo == null) {
                return false;
            }
            if (PluginPackageManager.getInstance().hasPackage(resolvedProviderInfo.packageName)) {
                if (!resolvedProviderInfo.isEnabled()) {
                    setResult(null);
                    return true;
                }
                PlugManager plugManager = PlugManager.getInstance();
                // A plugin provider's process is started first; a negative result answers null.
                int cPid = plugManager.startPluginProcess(resolvedProviderInfo.packageName, resolvedProviderInfo.processName, true,  ComponentHelper.getProviderLaunchInfo(resolvedProviderInfo));
                if (cPid < 0) {
                    setResult(null);
                    return true;
                }
                providerInfo.set(resolvedProviderInfo);
                // The requested authority is replaced with the name derived from the started
                // process id, and the ProviderInfo is kept for afterInvoke.
                args[authorityIndex] = StubIntents.getPlugPackageName(cPid);
            } else {
                if (CRuntime.isHostPackage(resolvedProviderInfo.packageName)) {
                    setResult(null);
                    return true;
                } else if (TextUtils.equals(authority, "call_log")
                        || TextUtils.equals(authority, "sms")
                        || TextUtils.equals(authority, "mms")
                        || TextUtils.equals(authority, "mms-sms")
                        || TextUtils.equals(authority, "mms-setting")
                        || TextUtils.equals(authority, "sms-recog")
                        || TextUtils.equals(authority, "calendar")) {
                    args[authorityIndex] = ActionNames.EMPTY_PROVIDER_AUTHORITY;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * getIntentSender layout used by the feature method and the Samsung name: intents 6, resolved
     * types 7, flags 8, with uid and package still at 0 and 1.
     */
    private class IntentSenderFeatureHook extends IntentSenderHook {
        IntentSenderFeatureHook() {
            super(0, 1, 6, 7, 8);
        }
    }

    /**
     * Creates pending intents that point at a stub intent wrapping the plugin's intent.
     * beforeInvoke stores the uid and caller package in fields, and afterInvoke records them
     * against the returned sender's binder.
     */
    public static class IntentSenderHook extends MethodHook {
        private AlarmManager mAlarmManager;
        private String packageName;
        private int uid;
        private int uidIndex = 0;
        private int pkgIndex = 1;
        private int intentsIndex = 5;
        private int resolvedTypesIndex = 6;
        private int flagsIndex = 7;

        IntentSenderHook(int uid, int pkg, int intents, int resolvedTypes, int flags) {
            this.uidIndex = uid;
            this.pkgIndex = pkg;
            this.intentsIndex = intents;
            this.resolvedTypesIndex = resolvedTypes;
            this.flagsIndex = flags;
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // The sender's binder maps to the caller package given before the rewrite, which is
            // what PackageForIntentSenderHook and the getInfoForIntentSender hook later report.
            if (result instanceof IInterface && packageName != null) {
                IInterface target = (IInterface) result;
                IBinder token = target.asBinder();
                PlugManager.getInstance().addIntentSender(token, packageName, uid);
            }
            super.afterInvoke(who, method, args, result, context);
            return result;
        }

        /**
         * Calls the method directly with the current arguments to fetch the existing sender and
         * cancels any alarm for it through the host AlarmManager. Any failure of the call leaves
         * target null and nothing is cancelled.
         */
        private void cancelPendingAlarm(Object who, Method method, Object[] args) {
            IInterface target = null;
            try {
                target = (IInterface) method.invoke(who, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
            if (target == null) {
                return;
            }
            // The sender binder is written into a Parcel and read back as a PendingIntent, which
            // AlarmManager.cancel needs; the parcel is recycled either way.
            Parcel parcel = Parcel.obtain();
            PendingIntent pendingIntent = null;
            try {
                parcel.writeStrongBinder(target.asBinder());
                parcel.setDataPosition(0);
                pendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }

            if (mAlarmManager == null) {
                mAlarmManager = (AlarmManager) CRuntime.hostContext.getSystemService(Context.ALARM_SERVICE);
            }
            if (mAlarmManager != null) {
                mAlarmManager.cancel(pendingIntent);
            }

        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Values are read before the package argument is overwritten, since afterInvoke needs
            // the caller's own package.
            uid = (int) args[uidIndex];
            packageName = (String) args[pkgIndex];
            Intent[] intentArray = (Intent[]) args[intentsIndex];
            String[] resolvedTypes = (String[]) args[resolvedTypesIndex];
            int flags = (int) args[flagsIndex];
            args[pkgIndex] = context.getPackageName();
            if (intentArray != null && intentArray.length > 0) {
                // Only the last intent of the array is used, and the array is later replaced by
                // one stub intent.
                Intent intent = intentArray[intentArray.length - 1];
                String action = intent.getAction();
                // Fake camera actions keep their original intents; only the package argument has
                // been changed.
                if (CameraStub.isFakeCameraAction(action)) {
                    return super.beforeInvoke(who, method, args, context);
                } else if (resolvedTypes != null && resolvedTypes.length >= intentArray.length) {
                    String type = resolvedTypes[intentArray.length - 1];
                    intent.setDataAndType(intent.getData(), type);
                }

                int userId = -1;
                // The user id is taken from the slot just before the intents, if it holds an
                // Integer; otherwise -1.
                int userIdIndex = intentsIndex - 1;
                if (args.length > userIdIndex && args[userIdIndex] instanceof Integer) {
                    userId = (int) args[userIdIndex];
                }
                int orFlags = 0;
                int removeFlags = 0x58;
                flags = flags & (~(removeFlags));
                // An update request is turned into a cancel-and-recreate request.
                if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                    flags = flags & ~(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_CANCEL_CURRENT;
                }
                // With a host targeting Android 11 or later, a sender not marked immutable is made
                // mutable. Example: FLAG_UPDATE_CURRENT alone becomes FLAG_CANCEL_CURRENT plus
                // FLAG_MUTABLE.
                if (CRuntime.hostTargetSdkInt >= Build.VERSION_CODES.R
                        && (flags & PendingIntent.FLAG_IMMUTABLE) == 0) {
                    orFlags = orFlags | PendingIntent.FLAG_MUTABLE;
                }
                flags = flags | orFlags;
                Intent stubIntent=StubIntents.createPendingIntent(uid, intent, packageName, userId);
                Intent[] newIntentArray=new Intent[1];
                newIntentArray[0]=stubIntent;
                // One stub intent and one null type replace the original arrays, so every sender
                // created here points at the stub.
                args[intentsIndex] = newIntentArray;
                String[] newResolvedTypes=new String[1];
                newResolvedTypes[0]=null;
                args[resolvedTypesIndex] = newResolvedTypes;
                if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                    flags = flags & ~(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_CANCEL_CURRENT;
                }
                // On Samsung builds a cancel request first fetches the existing sender with only
                // FLAG_NO_CREATE and cancels its alarms; the computed flags are written back
                // after.
                if ((flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0
                        && SdkChecks.isSamsung()) {
                    // Fetch the existing sender without creating one and cancel its alarms.
                    args[flagsIndex] = PendingIntent.FLAG_NO_CREATE;
                    cancelPendingAlarm(who, method, args);
                }
                args[flagsIndex] = flags;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * After the call, an intent in stub form is replaced with the plugin intent parsed from it;
     * other results are returned unchanged.
     */
    private class IntentForIntentSenderHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            if (result instanceof Intent) {
                Intent intent = (Intent) result;
                StubIntents.StubPendingInfo stubPendingInfo = StubIntents.parsePendingInfo(intent, false);
                if (null != stubPendingInfo) {
                    return stubPendingInfo.intent;
                }
            }
            super.afterInvoke(who, method, args, result, context);
            return result;
        }
    }

    /**
     * Reports the caller package recorded for the sender's binder; senders with no record go to
     * the superclass handling.
     */
    private class PackageForIntentSenderHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IInterface target = (IInterface) args[0];
                IBinder token = target.asBinder();
                String superPkg = PlugManager.getInstance().getPackageForIntentSender(token);
                if (superPkg != null) {
                    setResult(superPkg);
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Starts a batch of activities through PlugManager. Plugin and other-app intents are kept,
     * while host targets, disabled plugin activities and unresolved intents are dropped from the
     * batch.
     */
    protected static class StartActivitiesHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (PlugClient.isStoped()) {
                setResult(0);
                return true;
            }
            int intentsFromIndex = indexOfInstanceFrom(args, Intent[].class, 0);
            if (intentsFromIndex >= 0) {
                int typesIndex=intentsFromIndex+1;
                if(args.length>typesIndex){
                    Intent[] intents = (Intent[]) args[intentsFromIndex];
                    String[] types = (String[]) args[intentsFromIndex + 1];
                    // If the first intent is one the host recognises, the batch passes on
                    // untouched.
                    if(intents!=null && intents.length>0 && ActionNames.isHostIntent(intents[0])){
                        return false;
                    }
                    int binderIndex=indexOfInstanceFrom(args, IBinder.class, 1);
                    IBinder iBinder=null;
                    if(binderIndex>=0){
                        iBinder=(IBinder)args[binderIndex];
                    }
                    int bundleIndex=indexOfInstanceFrom(args, Bundle.class, 1);
                    Bundle bundle=null;
                    if(bundleIndex>=0){
                        bundle = (Bundle) args[bundleIndex];
                    }
                    ArrayList<Intent> intentArrayList = new ArrayList<>();
                    ArrayList<ActivityInfo> activityInfoArrayList = new ArrayList<>();

                    for (int i = 0; i < intents.length; i++) {
                        if(ActionNames.isHostIntent(intents[i])){
                            continue;
                        }
                        // types is indexed in step with intents, so a shorter types array would
                        // fail here.
                        if (types != null && types[i] != null) {
                            intents[i].setDataAndType(intents[i].getData(), types[i]);
                        }
                        StubIntents.redirectFileUri(intents[i]);
                        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intents[i], PackageManager.MATCH_DISABLED_COMPONENTS);
                        ResolveInfo resolveInfo = findFirstUsableResolveInfo(resolveInfoList);
                        if(resolveInfo!=null && resolveInfo.activityInfo!=null){
                            if (PluginPackageManager.getInstance().hasPackage(resolveInfo.activityInfo.packageName)) {
                                if (!resolveInfo.activityInfo.isEnabled()) {
                                    continue;
                                }
                                PluginPackageManager.resolveResolveInfo(context, intents[i], resolveInfo);
                                if (intents[i].getComponent() == null) {
                                    intents[i].setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                                }
                                intentArrayList.add(intents[i]);
                                activityInfoArrayList.add(resolveInfo.activityInfo);
                            }
                            else if (CRuntime.isHostPackage(resolveInfo.activityInfo.packageName)) {
                            }else{
                                intentArrayList.add(intents[i]);
                                activityInfoArrayList.add(resolveInfo.activityInfo);
                            }
                        }
                    }
                    if (intentArrayList.size() > 0) {
                        // The token and options are the first IBinder and Bundle from position 1.
                        // The returned intents replace the array, and their types form the new
                        // types array.
                        Intent[] resultIntents = PlugManager.getInstance().startActivities(iBinder, intentArrayList.toArray(new Intent[0]), activityInfoArrayList.toArray(new ActivityInfo[0]), bundle);
                        if (resultIntents != null) {
                            String[] newResolveTypes = new String[resultIntents.length];
                            for (int i = 0; i < resultIntents.length; i++) {
                                newResolveTypes[i] = resultIntents[i].getType();
                            }
                            args[intentsFromIndex] = resultIntents;
                            args[intentsFromIndex + 1] = newResolveTypes;
                            return false;
                        }
                    }
                    // An empty list or a null result from PlugManager is answered 0.
                    setResult(0);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rewrites startActivity calls. The caller's token and the resolved plugin activity are kept
     * in ThreadLocals so afterInvoke, on the same thread, can apply the target theme's open
     * animation.
     */
    protected static class StartActivityHook extends MethodHook {
        private ThreadLocal<IBinder> tokenLocal = new ThreadLocal<>();
        private ThreadLocal<ActivityInfo> resultRecordLocal = new ThreadLocal<>();

        /**
         * Applies open animations only when the call has no trailing Bundle, a token and activity
         * were stored, and the target shares the calling activity's package. The theme must be
         * positive and define a window animation style.
         */
        private void applyWindowAnimation(Object[] args) {
            if (args == null || args[args.length - 1] instanceof Bundle) {
                return;
            }

            IBinder token = tokenLocal.get();
            ActivityInfo resultRecord = resultRecordLocal.get();
            if (token == null || resultRecord == null) {
                return;
            }
            PlugManager.ActivityLaunchInfo clientRecord = PlugManager.getInstance().getLaunchInfo(token);
            if (clientRecord != null) {
                Activity plugActivity = clientRecord.activity;
                if (plugActivity != null && TextUtils.equals(resultRecord.packageName, plugActivity.getPackageName())) {
                    if (resultRecord.getThemeResource() > 0) {
                        TypedValue outValue = new TypedValue();
                        Resources.Theme newTheme = clientRecord.activity.getResources().newTheme();
                        newTheme.applyStyle(resultRecord.getThemeResource(), true);
                        if (newTheme.resolveAttribute(android.R.attr.windowAnimationStyle, outValue, true)) {
                            TypedArray a = newTheme.obtainStyledAttributes(outValue.data, new int[]{
                                    android.R.attr.activityOpenEnterAnimation,
                                    android.R.attr.activityOpenExitAnimation});
                            clientRecord.activity.overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
                            a.recycle();
                        }
                    }
                }
            }
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            applyWindowAnimation(args);
            super.afterInvoke(who, method, args, result, context);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Both ThreadLocals are cleared first so afterInvoke only sees values from this call.
            tokenLocal.set(null);
            resultRecordLocal.set(null);
            if (PlugClient.isStoped()) {
                return fail();
            } else {
                PlugManager.getInstance().onStartActivity();
                return startActivityInternal(args, context);
            }
        }

        /**
         * Expects the first Intent at a position above 0 with a String or null on each side:
         * calling package before it, resolved type after it. Any other layout returns false with
         * no changes.
         */
        public boolean startActivityInternal(Object[] args, Context context) {
            int index = indexOfInstanceFrom(args, Intent.class, 0);
            if (index <= 0 ) {
                return false;
            }
            if ((args.length <= (index + 1))) {
                return false;
            }
            if (!(args[index - 1] == null || args[index - 1] instanceof String)) {
                return false;
            } else if (!(args[index + 1] == null || args[index + 1] instanceof String)) {
                return false;
            } else {
                String type = (String) args[index + 1];
                // Above Android 10 a String two slots before the intent is also replaced with the
                // context package.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (index > 2) {
                        if (args[index - 2] != null && args[index - 2] instanceof String) {
                            args[index - 2] = context.getPackageName();
                        }
                    }
                }
                args[index - 1] = context.getPackageName();
                Intent originIntent = (Intent) args[index];
                // Work is done on a copy, so the caller's intent is never changed; it is put into
                // args only on the paths below that do so.
                Intent intent = new Intent(originIntent);
                // With a fake camera, image-capture requests go to the host's fake camera activity
                // carrying the original intent as an extra.
                if (CRuntime.virtualDevice.isFakeCamera()) {
                    if ("android.media.action.IMAGE_CAPTURE".equals(originIntent.getAction())) {
                        Intent fakeCameraIntent = new Intent(CRuntime.hostContext, CameraStub.FakeCameraActivity.class);
                        fakeCameraIntent.putExtra("stub.intent", originIntent);
                        args[index] = fakeCameraIntent;
                        return false;
                    }
                }
                IBinder resultTo = null;
                int requestCode = -1;
                String resultWho = null;
                // The first IBinder from position 1 is the result token; the String and Integer
                // after it are taken as result id and request code only when both slots exist.
                int binderFromIndex = indexOfInstanceFrom(args, IBinder.class, 1);
                if (binderFromIndex > 0) {
                    if (args.length > (binderFromIndex + 2)) {
                        resultWho = (String) args[binderFromIndex + 1];
                        requestCode = (Integer) args[binderFromIndex + 2];
                        resultTo = (IBinder) args[binderFromIndex];
                    }
                }
                if (ActionNames.isHostIntent(intent)) {
                    return false;
                }
                if (ActionFilter.isBlockedIntent(intent)) {
                    // Blocked intents get the intent's position as result.
                    setResult(index);
                    return true;
                }
                Uri uri = intent.getData();
                if (type != null) {
                    intent.setDataAndType(uri, type);
                }
                // Chooser intents are rewritten in place to open the host's chooser stub with the
                // result token.
                if (ChooserActivityStub.isChooserIntent(intent)) {
                    StubIntents.createResolverIntent(intent, ChooserActivityStub.class.getName(), resultTo);
                    args[index] = intent;
                    return false;
                }
                ActivityInfo info = null;
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
                if (resolveInfo == null) {
                    if (SdkChecks.isAndroid13OrLater()) {
                        info = ComponentHelper.findActivityInfo(intent.getComponent());
                    }
                } else {
                    info = resolveInfo.activityInfo;
                }
                // Unresolvable intents pass on unchanged.
                if (info == null) {
                    return false;
                }

                Bundle bundle = null;
                int bundleFromIndex = indexOfInstanceFrom(args, Bundle.class, 1);
                if (bundleFromIndex > 0) {
                    bundle = (Bundle) args[bundleFromIndex];
                }
                if (PluginPackageManager.getInstance().hasPackage(info.packageName)) {
                    // A disabled, non-exported plugin activity outside the host package is not
                    // started; the intent's position is set as the result.
                    if (!info.isEnabled() && !info.exported) {
                        if (!TextUtils.equals(PlugClient.getHostPkg(), info.packageName)) {
                            applyWindowAnimation(args);
                            setResult(index);
                            return true;
                        }
                    }
                    PlugManager plugManager = PlugManager.getInstance();
                    ActivityInfo resolvedInfo = PluginPackageManager.resolveActivityInfo(context, intent, info);
                    if (intent.getComponent() == null) {
                        intent.setComponent(new ComponentName(resolvedInfo.packageName, resolvedInfo.name));
                    }
                    tokenLocal.set(resultTo);
                    resultRecordLocal.set(resolvedInfo);
                    // A request for a result combined with NEW_TASK gets an immediate result with
                    // code 0 and no data, sent to the caller.
                    if (requestCode >= 0) {
                        int flags = intent.getFlags();
                        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                            if (resultTo != null) {
                                plugManager.sendActivityResult(resultTo, resultWho, requestCode, 0, null);
                            }
                        }
                    }
                    // A null stub intent from prepareActivityIntent ends the call with result 0
                    // after the open animation.
                    intent = plugManager.prepareActivityIntent(resultTo, intent, resolvedInfo, bundle, requestCode);
                    if (intent != null) {
                        args[index] = intent;
                    } else {
                        applyWindowAnimation(args);
                        setResult(0);
                        return true;
                    }
                } else if (CRuntime.isHostPackage(info.packageName)) {
                    intent.setComponent(new ComponentName(info.packageName, info.name));
                    args[index] = intent;
                } else {
                    if (ActionFilter.isHiddenPackage(info.packageName)) {
                        setResult(0);
                        return true;
                    }
                    // Activities of other apps are filtered: hidden packages give 0; auth
                    // activities and relay activities with a known host package go through bridge
                    // intents.
                    if (BridgeHelper.isAuthActivity(intent, info)) {
                        args[index] = BridgeHelper.createBridgeIntent(intent, requestCode, bundle, info, resultTo);
                        return false;
                    }
                    if (BridgeHelper.isRelayActivity(info)) {
                        String pkg = PlugManager.getInstance().getBridgeHostPkg(info.name);
                        if (!TextUtils.isEmpty(pkg)) {
                            args[index] = BridgeHelper.createReBridgeIntent(intent, -1, null, pkg);
                            return false;
                        }
                    }
                    // Other apps get a fresh copy with data, clip data, extras, stream, selector,
                    // package and flags adjusted before it is passed on.
                    intent = new Intent(intent);
                    ComponentHelper.fixData(intent);
                    ComponentHelper.fixClipData(intent);
                    ComponentHelper.fixExtras(intent);
                    ComponentHelper.fixStream(intent);
                    ComponentHelper.fixSelector(intent);
                    ComponentHelper.fixPackage(info.packageName, intent);
                    ComponentHelper.fixFlags(intent);
                    args[index] = intent;
                }
                return false;
            }
        }

        /**
         * Used when the plugin client is stopped: result -1 and returns true.
         */
        public boolean fail() {
            setResult(-1);
            return true;
        }

    }
    /**
     * For one hard-coded plugin package the call is answered true; every other package goes to the
     * superclass handling.
     */
    public static class FinishActivityAffinityHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if( "in.mohalla.sharechat".equals( CRuntime.plugPkgName)){
                setResult(Boolean.TRUE);
                return true;
            }else {
                return super.beforeInvoke(who, method, args, context);
            }

        }
    }

}
