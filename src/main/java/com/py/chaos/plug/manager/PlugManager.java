package com.py.chaos.plug.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderNative;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.py.chaos.filter.AllowedActions;
import com.py.chaos.host.ipc.ICActivityManager;
import com.py.chaos.host.pm.CPendingResultInfo;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CParceledListSlice;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.util.FileRedirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The clone process's side of the host's activity manager: its activities, receivers, providers and
 * services as the host sees them, and the clone's Application.
 */
public class PlugManager extends ManagerBase<ICActivityManager> {

    /** what a clone's activity was started with, by its token */
    public static class ActivityLaunchInfo {
        public Activity activity;
        public ActivityInfo activityInfo;
        public String callingPackage;
        public String callingActivity;
        public String packageName;
        public String activityName;
    }

    static PlugManager instance;

    private final Map<IBinder, ActivityLaunchInfo> launchInfos = new HashMap<>();
    private final Map<String, Application> applications = new HashMap<>();
    private final Map<String, IBinder> localProviders = new HashMap<>();
    private final Map<IBinder, CPendingResultInfo> pendingResults = new HashMap<>();
    private int userId;
    private int launchState = -1;

    public PlugManager() {
        super(StubIntents.ACTIVITY_SERVICE);
    }

    public static PlugManager getInstance() {
        synchronized (PlugManager.class) {
            if (instance == null) {
                instance = new PlugManager();
            }
            return instance;
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public ActivityLaunchInfo getLaunchInfo(IBinder token) {
        if (token == null) {
            return null;
        }
        synchronized (launchInfos) {
            return launchInfos.get(token);
        }
    }

    /** a clone's activity is created from its stub: keep its launch info and add it to the host's task stack */
    public void onActivityCreate(IBinder token, Activity activity, ActivityInfo info, StubIntents.StubInfo stub) {
        ActivityLaunchInfo launchInfo = new ActivityLaunchInfo();
        launchInfo.activity = activity;
        launchInfo.activityInfo = info;
        launchInfo.callingPackage = stub.callerPkg;
        launchInfo.callingActivity = stub.callerActivity;
        // what this activity's own starts carry as their caller (CTaskStack.startActivityFromClient)
        launchInfo.packageName = info.packageName;
        launchInfo.activityName = info.name;
        synchronized (launchInfos) {
            launchInfos.put(token, launchInfo);
        }
        try {
            bindDaemon().onActivityCreate(PlugClient.get(), token, stub.componentName, info.getThemeResource(), info.launchMode, stub.affinity,
                    stub.affinity, activity.getTaskId(), stub.taskRoot != null ? stub.taskRoot : stub.intent, stub.clearTarget, 0, stub.callerTaskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onActivityDestroy(IBinder token) {
        synchronized (launchInfos) {
            launchInfos.remove(token);
        }
        try {
            bindDaemon().onActivityDestroy(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void finishActivity(IBinder token) {
        try {
            bindDaemon().onActivityFinish(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onStartActivity() {
        launchState = 1;
    }

    public int getLaunchState() {
        return launchState;
    }

    public boolean launchPlugin(String packageName) {
        try {
            if (bindDaemon().launchApp(packageName)) {
                launchState = 1;
                return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPluginInitialized(String packageName) {
        try {
            return bindDaemon().isAppRunning(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Intent prepareActivityIntent(IBinder resultTo, Intent intent, ActivityInfo info, Bundle options, int requestCode) {
        ActivityLaunchInfo launchInfo = getLaunchInfo(resultTo);
        int taskId = launchInfo != null && launchInfo.activity != null ? launchInfo.activity.getTaskId() : -1;
        try {
            return bindDaemon().startActivity(taskId, PlugClient.get(), resultTo, launchInfo != null ? launchInfo.packageName : null,
                    launchInfo != null ? launchInfo.activityName : null, intent, info, options, requestCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Intent[] startActivities(IBinder token, Intent[] intents, ActivityInfo[] infos, Bundle options) {
        try {
            return bindDaemon().startActivities(PlugClient.get(), token, intents, infos, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sendActivityResult(IBinder resultTo, String resultWho, int requestCode, int resultCode, Intent data) {
        ((ActivityThread) CRuntime.activityThread).sendActivityResult(resultTo, resultWho, requestCode, resultCode, data);
    }

    /** the system moves the task itself once the hook lets the call through; the clone keeps no task state of its own */
    public void moveTaskToBack(IBinder token, boolean nonRoot) {
    }

    public int getTaskTheme(int taskId, IBinder token, int defTheme, boolean newTask) {
        try {
            return bindDaemon().getActivityThemeId(taskId, token, defTheme, newTask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defTheme;
    }

    public String getBridgeHostPkg(String targetPkg) {
        try {
            return bindDaemon().getRebridgeHostPkg(targetPkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isPipEnabled() {
        try {
            return bindDaemon().isAutoPipEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPipEnabled(boolean enable) {
        try {
            bindDaemon().setAutoPipEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** the clone's Application, made once from its package's code */
    public Application makeApplication(ComponentInfo info, String packageName) {
        synchronized (applications) {
            Application application = applications.get(packageName);
            if (application == null) {
                try {
                    Context context = CRuntime.hostContext.createPackageContext(packageName,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    FileRedirector.setupRedirects(CRuntime.hostContext, PluginPackageManager.getInstance().getPackageLite(packageName), info.applicationInfo);
                    String className = info.applicationInfo.className != null ? info.applicationInfo.className : Application.class.getName();
                    application = new Instrumentation().newApplication(context.getClassLoader(), className, context);
                    applications.put(packageName, application);
                    // the host takes the broadcasts for the receivers that the clone's manifest declares
                    bindDaemon().registerStaticReceiver(packageName, PlugClient.getPlugProcessName());
                    application.onCreate();
                } catch (Exception e) {
                    e.printStackTrace();
                    applications.remove(packageName);
                    return null;
                }
            }
            return application;
        }
    }

    /** the clone's Application if it is made */
    public Application getApplication(String packageName) {
        synchronized (applications) {
            return applications.get(packageName);
        }
    }

    public int startPluginProcess(String packageName, String processName, boolean autoCreate, String client) {
        try {
            return bindDaemon().getCPid(packageName, processName, autoCreate, client);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean stopService(String processName, ComponentName component, int startId) {
        try {
            return bindDaemon().stopService(processName, component, startId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void addServiceConnection(IServiceConnection connection, int cPid, ComponentName component) {
        try {
            bindDaemon().addServiceConnection(PlugClient.get(), connection.asBinder(), cPid, component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeServiceConnection(IServiceConnection connection) {
        try {
            bindDaemon().removeServiceConnection(PlugClient.get(), connection.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** the intent of a service stub started in this process for another process of the clone */
    public void processIntent(Intent intent) {
        try {
            bindDaemon().startService(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** an instance of the clone's own provider, made in this process for the host */
    public IBinder getLocalProvider(ProviderInfo info) {
        synchronized (localProviders) {
            IBinder binder = localProviders.get(info.authority);
            if (binder == null) {
                Application application = makeApplication(info, info.packageName);
                if (application == null) {
                    return null;
                }
                try {
                    ContentProvider provider = (ContentProvider) application.getClassLoader().loadClass(info.name).newInstance();
                    provider.attachInfo(application, info);
                    binder = provider.getIContentProvider().asBinder();
                    localProviders.put(info.authority, binder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return binder;
        }
    }

    public IInterface acquireProvider(ProviderInfo info) {
        try {
            IBinder binder = bindDaemon().getContentProvider(info);
            return binder != null ? ContentProviderNative.asInterface(binder) : null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void registerReceiver(IInterface receiver, IntentFilter filter) {
        try {
            bindDaemon().registerReceiverToHost(PlugClient.get(), receiver.asBinder(), filter);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unregisterReceiver(IInterface receiver) {
        try {
            bindDaemon().unregisterReceiverToHost(PlugClient.get(), receiver.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** the clone's receiver gets a broadcast that the host took for it; the host is told when it is done */
    public void deliverBroadcast(ComponentName component, CPendingResultInfo resultInfo, Intent intent) {
        synchronized (pendingResults) {
            pendingResults.put(resultInfo.token, resultInfo);
        }
        try {
            ActivityInfo info = CRuntime.hostContext.getPackageManager().getReceiverInfo(component, 0);
            Application application = makeApplication(info, component.getPackageName());
            if (application != null) {
                BroadcastReceiver receiver = (BroadcastReceiver) application.getClassLoader().loadClass(component.getClassName()).newInstance();
                intent.setExtrasClassLoader(application.getClassLoader());
                receiver.onReceive(application, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finishReceiver(resultInfo.token);
    }

    public boolean finishReceiver(IBinder token) {
        CPendingResultInfo resultInfo;
        synchronized (pendingResults) {
            resultInfo = pendingResults.remove(token);
        }
        if (resultInfo == null) {
            return false;
        }
        try {
            bindDaemon().finishBroadcast(resultInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** a broadcast of an action that the host keeps to itself goes out under the clone's form of the action */
    public Intent mapBroadcastIntent(Intent intent) {
        if (!AllowedActions.redirectActions.contains(intent.getAction())) {
            return null;
        }
        return new Intent(intent).setAction(StubIntents.toPlugAction(intent.getAction()));
    }

    public boolean hasPluginReceiver(Intent intent) {
        try {
            return bindDaemon().canReceiveBroadcast(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void addIntentSender(IBinder token, String packageName, int type) {
        try {
            bindDaemon().setPendingIntentCache(token, packageName, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void releaseBinder(IBinder token) {
        try {
            bindDaemon().clearPendingIntentCache(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getPackageForIntentSender(IBinder token) {
        try {
            return bindDaemon().getPendingIntentCreator(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getPendingIntentCode(PendingIntent pendingIntent) {
        try {
            return bindDaemon().getPendingIntentType(pendingIntent.getTarget().asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public int checkPermission(String permission, int pid, int uid) {
        try {
            return bindDaemon().checkPermission(permission, pid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String[] getPackagesForPid(int pid) {
        try {
            return bindDaemon().getPidPackages(pid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        try {
            return listOf(bindDaemon().getRunningAppProcesses());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<ActivityManager.RunningServiceInfo> getServices(int maxNum) {
        try {
            return listOf(bindDaemon().getRunningServices(maxNum));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<ActivityManager.RunningTaskInfo> getTasks(int maxNum) {
        try {
            return listOf(bindDaemon().getRunningTasks(maxNum));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        try {
            return listOf(bindDaemon().getRecentTasks(maxNum, flags));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    private static <T> List<T> listOf(CParceledListSlice slice) {
        return slice != null ? (List<T>) slice.getList() : new ArrayList<T>();
    }

    public String getSetting(int type, String key) {
        try {
            return bindDaemon().getSettingsProviderValue(type, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateBadge(String packageName, String className, int count) {
        try {
            bindDaemon().reportBadgerPackage(packageName, className, count);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
