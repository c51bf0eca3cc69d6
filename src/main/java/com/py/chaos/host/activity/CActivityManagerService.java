package com.py.chaos.host.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.BundleCompat;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.GmsPackages;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.filter.ActionFilter;
import com.py.chaos.filter.AllowedActions;
import com.py.chaos.filter.StubServices;
import com.py.chaos.host.am.pendingintent.CPendingIntent;
import com.py.chaos.host.am.pendingintent.PendingIntentCache;
import com.py.chaos.host.ipc.ICActivityManager;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.host.pm.CPendingResultInfo;
import com.py.chaos.host.pm.HostPackageManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CPackageLite;
import com.py.chaos.parcel.CParceledListSlice;
import com.py.chaos.parcel.CReceiverInfo;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.IPlugClient;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.badge.BadgeHandler;
import com.py.chaos.plug.hook.android.hardware.CameraStub;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.util.StubUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CActivityManagerService extends ICActivityManager.Stub {

    static CActivityManagerService instance;
    private Map<String, String> rebridgeHostPackages = new HashMap<>();
    private Set<String> redirectActions = new HashSet<>();
    boolean autoPipEnabled = false;
    int pipTaskId = -1;
    CTaskStack taskStack;
    CPackageManagerService packageManager = CPackageManagerService.get();
    private final Map<String, ProcessRecord> processRecordsByKey = new HashMap<>();
    private SparseArray<ProcessRecord> processRecordsByVpid = new SparseArray<>();
    private SparseArray<ServiceConnectionRecord> connectionRecords = new SparseArray<>();
    ActivityManager activityManager;
    public SparseArray<String> processNamesByPid = new SparseArray<>();
    public Map<IBinder, PendingBroadcast> pendingBroadcasts = new HashMap<>();
    PendingIntentCache pendingIntentCache = new PendingIntentCache();


    private static class ServiceConnectionRecord {
        public int vpid;
        public String processName;
        public Set<IBinder> connectionBinders = new HashSet<>();

        public ServiceConnectionRecord(ProcessRecord processRecord) {
            vpid = processRecord.childPid;
            processName = processRecord.processName;
        }
    }

    private static class PendingBroadcast {
        public CPendingResultInfo resultInfo;
        public int pendingId;

        public PendingBroadcast(String processName, Intent intent, CPendingResultInfo resultInfo) {
            this.pendingId = pendingId;
            this.resultInfo = resultInfo;
        }
    }

    class ProcessDeathRecipient implements IBinder.DeathRecipient {

        ProcessRecord processRecord;

        public ProcessDeathRecipient(ProcessRecord r) {
            super();
            processRecord = r;
        }

        @Override
        public void binderDied() {
            synchronized (processRecordsByKey) {
                processRecordsByKey.remove(getPrKey(processRecord.packageName, processRecord.processName));
            }
            synchronized (processRecordsByVpid) {
                processRecordsByVpid.remove(processRecord.childPid);
            }
            synchronized (processNamesByPid) {
                processNamesByPid.remove(processRecord.pid);
            }
            synchronized (connectionRecords) {
                connectionRecords.remove(processRecord.childPid);
            }

            unRegisterStaticStubReceivers(processRecord.packageName, processRecord.processName);
            taskStack.onProcessDied(processRecord);
        }
    }

    private ProcessRecord getProcessRecordByVpid(int vpid) {
        if(vpid < 0) {
            return null;
        }
        return processRecordsByVpid.get(vpid);
    }

    private String getPrKey(String packageName, String processName) {
        return packageName + "@" + processName;
    }

    private ProcessRecord createProcessRecordLocked(String packageName, String processName, String client) {
        int cpid = getCPid(packageName, processName);
        ProcessRecord r = new ProcessRecord(0, cpid);
        r.processName = processName;
        r.packageName = packageName;
        r.packageNames.add(packageName);
        Bundle bundle = StubUtils.initStubProcess(CRuntime.hostContext, cpid, packageName, processName);
        if (bundle == null) {//启动失败
            return null;
        }
        int pid = bundle.getInt("stub.pid", -1);
        IBinder connect = BundleCompat.getBinder(bundle, "stub.plug.client");
        if (pid == -1 || connect == null) {//启动失败
            return null;
        }
        r.pid = pid;
        r.client = IPlugClient.Stub.asInterface(connect);
        addPlugDeathRecipient(connect, r);
        processRecordsByKey.put(getPrKey(packageName, r.processName), r);
        processRecordsByVpid.put(r.childPid, r);
        if (r.packageNames.size() > 0 && r.pid > 0) {
            processNamesByPid.put(r.pid, r.packageNames.toArray(new String[0])[0]);
        }
        return r;
    }

    public static CActivityManagerService get() {
        if (instance == null) {
            synchronized (CActivityManagerService.class) {
                instance = new CActivityManagerService();
            }
        }
        return instance;
    }


    private Map<String, Map<String, List<StaticReceiver>>> staticReceiversByKey;

    public CActivityManagerService() {
        HandlerThread handlerThread = new HandlerThread("CAMS-PendingREsult");
        handlerThread.start();
        pendingResultHandler = new PendingResultHandler(handlerThread.getLooper());
        activityManager = (ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE);
        taskStack = new CTaskStack();
        for (String action : AllowedActions.redirectActions) {
            addRedirectAction(action);
        }
        staticReceiversByKey = new HashMap<>();
    }

    private ProcessRecord getProcessRecordLocked(IPlugClient appThread) {
        if (appThread == null) {
            return null;
        }
        for (ProcessRecord record : processRecordsByKey.values()) {
            if (record.client.asBinder() == appThread.asBinder()) {
                return record;
            }
        }
        return null;

    }

    public void addPlugDeathRecipient(IBinder plugBinder, ProcessRecord r) {
        try {
            plugBinder.linkToDeath(new ProcessDeathRecipient(r), 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addRebridgeHostPkg(String targetPkg, String bridgeHostPkg) {
        rebridgeHostPackages.put(targetPkg, bridgeHostPkg);
    }

    public void addRedirectAction(String action) {
        redirectActions.add(action);
    }

    @Override
    public void onActivityAfterResume(IPlugClient appThread, ComponentName comp, int taskId, int taskType) {
    }


    @Override
    public void onActivityCreate(IPlugClient appThread, IBinder token, ComponentName componentName, int themeId, int launchMode, String affinity, String taskAffinity, int taskId, Intent baseIntent, int clearType, int dialogStyle, int callerTaskId) {
        synchronized (processRecordsByKey) {
            ProcessRecord processRecord = getProcessRecordLocked(appThread);
            if (processRecord != null) {
                processRecord.isRunActivity = true;
            }
            taskStack.addRecord(processRecord, token, componentName, themeId, launchMode, affinity,
                    taskAffinity, taskId, baseIntent, clearType, dialogStyle, callerTaskId);
        }
    }

    @Override
    public void onActivityDestroy(IBinder token) {
        taskStack.removeRecordsByToken(token, true);
    }

    @Override
    public void onActivityFinish(IBinder token) {
        taskStack.removeRecordsByToken(token, false);
    }

    @Override
    public void onActivityResume(IPlugClient appThread, ComponentName comp) {
    }

    public void startActivityAsUser(Intent intent) {
        startActivity(CRuntime.hostContext, null, null, null, null, intent, null, -1);
    }


    public boolean startBridgeActivity(Activity activity, Intent intent, ActivityInfo activityInfo, Bundle options, int requestCode, String callerPkg, String callerActivity) {
        if (activityInfo.targetActivity != null) {//处理别名
            ComponentName targetComponent = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            ResolveInfo ri = packageManager.resolveIntent(new Intent(intent).setComponent(targetComponent), 0);
            if (ri == null) {
                return false;
            }
            activityInfo = ri.activityInfo;
            if (intent.getComponent() != null) {
                intent.setComponent(targetComponent);
            }
        }
        IBinder token = ref.android.app.Activity.mToken.get(activity);
        Intent newIntent = taskStack.startActivityFromClient(null, token, callerPkg, callerActivity, intent, activityInfo, options, requestCode);
        if (newIntent != null) {
            if (requestCode >= 0) {
                activity.startActivityForResult(newIntent, requestCode, options);
            } else {
                activity.startActivity(newIntent, options);
            }
            return true;
        }
        return false;
    }

    public Intent createStubBridge(String callerPkg, String callerActivity, Intent intent, ActivityInfo activityInfo, Bundle options, int requestCode) {
        return taskStack.startActivityDirect(null, null, callerPkg, callerActivity, intent, activityInfo, options, requestCode);
    }

    @Override
    public Intent startActivity(int hostTaskId, IPlugClient appThread, IBinder token, String callerPkg, String callerActivity, Intent intent, ActivityInfo activityInfo, Bundle options, int requestCode) {
        ProcessRecord processRecord;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordLocked(appThread);//获取调用者的proccessRecord
        }
        if (processRecord == null) {
            return null;
        }
        Intent newIntent = taskStack.startActivityFromClient(processRecord, token, callerPkg, callerActivity, intent, activityInfo, options, requestCode);
        return newIntent;
    }

    @Override
    public Intent[] startActivities(IPlugClient appThread, IBinder token, Intent[] intent, ActivityInfo[] activityInfo, Bundle options) {
        ProcessRecord processRecord;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordLocked(appThread);//获取调用者的proccessRecord
        }
        if (processRecord == null) {
            return null;
        }
        return taskStack.startActivities(processRecord, token, intent, activityInfo, options);
    }

    public boolean startActivity(Context context, IPlugClient mainThread, IBinder token, PlugManager.ActivityLaunchInfo launchInfo, ActivityInfo activityInfo, Intent intent, Bundle options, int requestCode) {
        if (activityInfo == null) {
            ResolveInfo ri = packageManager.resolveIntent(intent, 0);
            if (ri != null) {
                activityInfo = ri.activityInfo;
            }else{
                if(SdkChecks.isAndroid13OrLater()) {
                    ActivityInfo info= ComponentHelper.findActivityInfo(intent.getComponent());
                    activityInfo=info!=null? info: activityInfo;
                }
            }
        }
        if (activityInfo == null) {
            return false;
        }
        if (activityInfo.targetActivity != null) {//处理别名
            ComponentName targetComponent = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            if (intent.getComponent() != null) {
                intent.setComponent(targetComponent);
            }
            ResolveInfo ri = packageManager.resolveIntent(new Intent(intent).setComponent(targetComponent), 0);
            if (ri == null) {
                if(SdkChecks.isAndroid13OrLater()) {
                    ActivityInfo info= ComponentHelper.findActivityInfo(intent.getComponent());
                    activityInfo=info!=null? info: activityInfo;
                }
            }else{
                activityInfo = ri.activityInfo;
            }
        }
        if (!packageManager.isPlug(activityInfo.packageName)) {

            try {
                ComponentHelper.prepareHostIntent(intent);
                context.startActivity(intent, options);
            }catch (Exception e){
                return true;
            }
            return true;
        }
        if (GmsPackages.isStoreOrGmsPackage(activityInfo.packageName)) {//如果是GMS相关组件,且宿主不支持谷歌服务,不处理
            if (!CRuntime.isSupportGms) {
                return true;
            }
        }
        String processName = activityInfo.packageName;
        ProcessRecord processRecord = null;
        if (mainThread != null) {
            synchronized (processRecordsByKey) {
                processRecord = getProcessRecordLocked(mainThread);//获取调用者的proccessRecord
            }
        }
        if (processRecord == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            token = null;
        }
        String callerPkg = launchInfo != null ? launchInfo.packageName : null;
        String callerActivity = launchInfo != null ? launchInfo.activityName :null;
        Intent newIntent = taskStack.startActivityFromClient(processRecord, token, callerPkg, callerActivity, intent, activityInfo, options, requestCode);
        if (newIntent != null) {
            if (context instanceof Activity) {
                if (requestCode >= 0) {
                    ((Activity) context).startActivityForResult(newIntent, requestCode, options);
                    return false;
                }
            }else{
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(newIntent, options);
        }
        return true;
    }

    @Override
    public boolean launchApp(String packageName) {
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            return startActivity(CRuntime.hostContext, null, null, null, null, launchIntent, null, -1);
        }
        return false;
    }

    @Override
    public void startService(Intent serviceIntent) {
        startService(null, serviceIntent);
    }

    public void startService(ServiceInfo serviceInfo, Intent serviceIntent) {
        if (serviceInfo == null) {
            final ResolveInfo ri = CPackageManagerService.get().resolveService(serviceIntent, 0);
            if (ri != null) {
                serviceInfo = ri.serviceInfo;
            }else{
                if(SdkChecks.isAndroid13OrLater()) {
                    ServiceInfo info= ComponentHelper.findServiceInfo(serviceIntent.getComponent());
                    if(info!=null){
                        serviceInfo=info;
                    }
                }
            }
            if (serviceInfo == null) {
                return;
            }
        }
        //判断是插件后,否则宿主服务
        Intent outerIntent = serviceIntent;
        if (CPackageManagerService.get().isPlug(serviceInfo.packageName)) {
            if (GmsPackages.isStoreOrGmsPackage(serviceInfo.packageName)) {
                if (!CRuntime.isSupportGms) {
                    return;
                }
            }
            int vpid = getProcessVPid(serviceInfo.packageName, serviceInfo.processName, true, ComponentHelper.describeService(serviceInfo, serviceIntent));
            //替换为代理进程的Intent
            outerIntent = StubIntents.createServiceIntent(vpid, serviceIntent, serviceInfo);
        }
        if (outerIntent != null) {
            try {
                CRuntime.hostContext.startService(outerIntent);
            } catch (Exception e) {
            }
        }
    }

    public boolean bindService(ServiceInfo serviceInfo, Intent service, ServiceConnection connection, int flags, int userId) {
        if (serviceInfo == null) {
            final ResolveInfo ri = CPackageManagerService.get().resolveService(service, 0);
            if (ri != null) {
                serviceInfo = ri.serviceInfo;
            }
        }
        if (serviceInfo == null) {
            return false;
        }
        Intent outerIntent;
        if (CPackageManagerService.get().isPlug(serviceInfo.packageName)) {
            int vpid = getProcessVPid(serviceInfo.packageName, serviceInfo.processName, true, ComponentHelper.describeService(serviceInfo, service));
            outerIntent = StubIntents.createServiceIntent(vpid, service, serviceInfo);
        } else {
            outerIntent = null;
        }
        if (outerIntent != null) {
            return CRuntime.hostContext.bindService(outerIntent, connection, flags);
        }
        return false;
    }

    @Override
    public boolean stopService(String targetProcess, ComponentName component, int stopType) {
        ProcessRecord processRecord;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordLocked(component.getPackageName(), targetProcess);
        }
        if (processRecord != null) {
            try {
                return processRecord.client.stopService(component, stopType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    public void addServiceConnection(IPlugClient serviceThread, IBinder serviceToken, int serviceVpid, ComponentName component) {
        synchronized (connectionRecords) {
            ServiceConnectionRecord connectionRecord = connectionRecords.get(serviceVpid);
            ProcessRecord serviceRecord = getProcessRecordLocked(serviceThread);
            if (serviceRecord != null && serviceRecord.client != null) {
                try {
                    serviceRecord.client.addServiceConnection(serviceThread, serviceToken, component);
                    if (connectionRecord == null) {
                        connectionRecord = new ServiceConnectionRecord(serviceRecord);
                        connectionRecords.put(serviceRecord.childPid, connectionRecord);
                    }
                    connectionRecord.connectionBinders.add(serviceToken);
                    serviceRecord.binders.add(serviceToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public boolean onReceive(ComponentName component, String processName, CPendingResultInfo resultInfo, Intent intent) {
        if (!CPackageManagerService.get().isPlug(component.getPackageName())) {
            return false;
        }
        CPackageLite packageLite = CPackageManagerService.get().getCPackage(component.getPackageName());
        if (packageLite == null) {
            return false;
        }
        if (filterBroadcast(intent, component.getPackageName())) {
            return false;
        }
        int vpid = getProcessVPid(component.getPackageName(), processName, true, ComponentHelper.describeReceiver(component, intent));
        ProcessRecord processRecord;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordByVpid(vpid);
        }
        if (processRecord == null) {
            return false;
        }
        try {
            synchronized (pendingBroadcasts) {
                pendingBroadcasts.put(resultInfo.token, new PendingBroadcast(processName, intent, resultInfo));
                pendingResultHandler.sendMessageDelayed(pendingResultHandler.obtainMessage(0, resultInfo.token), 9000);
            }
            processRecord.client.sendBroadcast(component, resultInfo, intent);
        } catch (Exception ex) {
            synchronized (pendingBroadcasts) {
                pendingBroadcasts.remove(resultInfo.token);
                pendingResultHandler.removeMessages(0, resultInfo.token);
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public int getProcessVPid(String packageName, String inputProcessName, boolean autoCreate, String client) {
        String preProcessName = StubUtils.resolveProcessName(inputProcessName, packageName);
        if (TextUtils.equals(CRuntime.hostPkgName, packageName)) {
            return -4;
        }
        if (packageManager.isLockedPackage(packageName)) {
            return -5;
        }
        int vpid = -1;
        synchronized (processRecordsByKey) {
            ProcessRecord record = getProcessRecordLocked(packageName, preProcessName);
            if (record == null) {
                if (!autoCreate) {
                    return -2;
                }
                record = createProcessRecordLocked(packageName, preProcessName, client);
                if (record == null) {
                    return -1;
                }
            }
            vpid = record.childPid;
        }
        return vpid;
    }

    public int getProviderVPid(ProviderInfo providerInfo) {
        int vpid = getProcessVPid(providerInfo.packageName, providerInfo.processName, true,
                ComponentHelper.describeProvider(providerInfo));
        ProcessRecord processRecord;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordByVpid(vpid);
        }
        if (processRecord == null) {
            return -1;
        }
        IBinder provider;
        try {
            provider = processRecord.client.getContentProvider(providerInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
        if (provider == null) {
            return -1;
        }
        return vpid;
    }

    @Override
    public int getCPid(String packageName, String inputProcessName, boolean autoCreate, String client) {
        String preProcessName = StubUtils.resolveProcessName(inputProcessName, packageName);
        ProcessRecord record;
        synchronized (processRecordsByKey) {
            record = getProcessRecordLocked(packageName, preProcessName);
            if (record == null) {
                if (!autoCreate) {
                    return -2;
                }
                record = createProcessRecordLocked(packageName, preProcessName, client);
            }
        }
        if (record != null) {
            return record.childPid;
        }
        return -1;
    }

    private int getCPid(String packageName, String processName) {
        BitSet bs = new BitSet(50);
        bs.clear();
        int result = 0;
        CPackageLite cPackageLite = packageManager.getCPackage(packageName);
        for (int i = 0; i < connectionRecords.size(); i++) {
            ServiceConnectionRecord r = connectionRecords.valueAt(i);
            bs.set(r.vpid);
            if (TextUtils.equals(r.processName, processName)) {
                if (cPackageLite != null) {
                    return r.vpid;
                }
            }
        }
        for (; result < 50; result++) {
            if (processRecordsByVpid.get(result) == null) {
                return result;
            }
        }
        return -1;
    }


    public ProcessRecord getProcessRecordByPid(int pid) {
        for (int i = 0; i < processRecordsByVpid.size(); i++) {
            ProcessRecord record = processRecordsByVpid.valueAt(i);
            if (record != null && record.pid == pid) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void registerReceiverToHost(IPlugClient plugService, IBinder binder, IntentFilter filter) {
        synchronized (processRecordsByKey) {
            ProcessRecord processRecord = getProcessRecordLocked(plugService);//获取调用者的proccessRecord
            if (processRecord != null) {
                synchronized (processRecord.intentFilters) {
                    ArrayList<IntentFilter> intentFilters = processRecord.intentFilters.get(binder);
                    if (intentFilters == null) {
                        intentFilters = new ArrayList<>();
                        processRecord.intentFilters.put(binder, intentFilters);
                    }
                    intentFilters.add(filter);
                }
            }
        }
    }

    @Override
    public void unregisterReceiverToHost(IPlugClient plugService, IBinder binder) {
        synchronized (processRecordsByKey) {
            ProcessRecord processRecord = getProcessRecordLocked(plugService);//获取调用者的proccessRecord
            if (processRecord != null) {
                synchronized (processRecord.intentFilters) {
                    ArrayList<IntentFilter> removed = processRecord.intentFilters.remove(binder);
                    StringBuilder builder = new StringBuilder();
                    builder.append('{');
                    if (removed != null) {
                        for (IntentFilter f : removed) {
                            builder.append(ComponentHelper.filterToString(f));
                        }
                    }
                    builder.append("}");
                }
            }
        }
    }

    public void wakeupApps(boolean isBootComplete) {
        Intent intent;
        if (isBootComplete) {
            intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else {
            intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityManager cm = (ConnectivityManager) CRuntime.hostContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            if (activeInfo != null) {
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, activeInfo);
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, activeInfo.getType());
            }
        }
        CActivityManagerService.get().sendBroadcastAsUser(intent);
    }

    public boolean sendBroadcastAsUser(Intent intent) {
        CPackageManagerService pms = CPackageManagerService.get();
        ComponentName component = intent.getComponent();
        String packageName = intent.getPackage();
        Intent outerIntent;
        if (component != null) {
            if (!CPackageManagerService.get().isPlug(component.getPackageName())) {
                return false;
            }
            if (intent.getSelector() == null) {
                intent.setPackage(component.getPackageName());
            }
            outerIntent = StubIntents.createStubActionIntent(component, intent);
        } else if (packageName != null) {
            if (pms.getCPackage(packageName) == null) {
                return false;
            }
            outerIntent = StubIntents.createStubBroadcastForCreator(packageName, CRuntime.hostPkgName, intent);
            if (isNeedRedirectAction(outerIntent.getAction())) {
                outerIntent.setAction(StubIntents.toPlugAction(outerIntent.getAction()));
            }
        } else {
            if (!get().canReceiveBroadcast(intent)) {
                return false;
            }
            outerIntent = StubIntents.createStubBroadcastForCreator(packageName, CRuntime.hostContext.getPackageName(), intent);
            if (isNeedRedirectAction(outerIntent.getAction())) {
                outerIntent.setAction(StubIntents.toPlugAction(outerIntent.getAction()));
            }
        }
        try {
            CRuntime.hostContext.sendBroadcast(outerIntent);
        } catch (Exception e) {
        }
        return true;
    }



    @Override
    public IBinder getContentProvider(ProviderInfo providerInfo) {
        int vpid = getProcessVPid(providerInfo.packageName, providerInfo.processName, true,
                ComponentHelper.describeProvider(providerInfo));
        if (vpid < 0) {
            return null;
        }
        ProcessRecord processRecord = null;
        synchronized (processRecordsByKey) {
            processRecord = getProcessRecordByVpid(vpid);
        }

        if (processRecord == null) {
            return null;
        }
        try {
            return processRecord.client.getContentProvider(providerInfo);
        } catch (Throwable ex) {
        }
        return null;
    }

    @Override
    public int getActivityThemeId(int taskId, IBinder token, int defTheme, boolean newTask) {
        return taskStack.getAdjacentRecordId(taskId, token, defTheme, newTask);
    }

    private void stopProcess(int pid) {
        String process = ComponentHelper.getProcessName(CRuntime.hostContext, pid);
        if (process != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if(TextUtils.equals(process, info.processName)){
                        android.os.Process.killProcess(info.pid);
                    }
                }
            }
        }

    }

    @Override
    public String getRebridgeHostPkg(String targetPkg) {
        return rebridgeHostPackages.get(targetPkg);
    }

    public boolean canRunOutsideAction(String action) {
        return redirectActions.contains(action);
    }

    @Override
    public boolean isSelfTask(int taskId) {
        return taskStack.getTask(taskId) != null;
    }

    @Override
    public boolean hasActiveTask(int taskId, boolean strict, String packageName) {
        return taskStack.hasActiveTask(taskId, strict, packageName);
    }

    public void clearAllTasks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo != null) {
                    Intent baseIntent = taskInfo.baseIntent;
                    if (baseIntent != null && StubIntents.parseStubInfo(baseIntent) != null) {
                        task.finishAndRemoveTask();
                    }
                }
            }
        }
    }

    public void killSelf() {
        synchronized (processRecordsByKey) {
            for (ProcessRecord record : processRecordsByKey.values()) {
                record.killed = true;
                try {
                    android.os.Process.killProcess(record.pid);
                } catch (Exception e) {
                }
            }
            try {
                List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.processName.contains(CRuntime.hostPkgName) && info.pid != android.os.Process.myPid()) {
                            try {
                                android.os.Process.killProcess(info.pid);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            processNamesByPid.clear();
            connectionRecords.clear();
            processRecordsByKey.clear();
            processRecordsByVpid.clear();
            pendingBroadcasts.clear();
            clearAllTasks();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    public void resetPluginVirtualDevice(VirtualDevice device) {
        synchronized (processRecordsByKey) {
            for (ProcessRecord appRecord : processRecordsByKey.values()) {
                try {
                    appRecord.client.resetVirtualDevice(device);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        if (permission == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if ("android.permission.INTERACT_ACROSS_USERS".equals(permission) || "android.permission.INTERACT_ACROSS_USERS_FULL".equals(permission)) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (uid == 0 || uid == android.os.Process.SYSTEM_UID) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (uid == android.os.Process.myUid() || uid == 90000 || uid == -1) {
            if (pid == android.os.Process.myPid()) {
                pid = Binder.getCallingPid();
            }
            if (HostPackageManager.SPECIAL_PERMISSIONS.contains(permission) || HostPackageManager.RUNTIME_PERMISSIONS.contains(permission)) {
                return CRuntime.hostContext.checkPermission(permission, pid, android.os.Process.myUid());
            }
            String[] pidPackages = getPidPackages(pid);
            if (pidPackages != null && pidPackages.length > 0) {
                return CPackageManagerService.get().checkPermission(permission, pidPackages[0], CRuntime.hostContext.getPackageName());
            } else {
                return CPackageManagerService.get().checkPackagePermission(permission, CRuntime.hostContext.getPackageName());
            }
        }
        return CRuntime.hostContext.checkPermission(permission, pid, uid);
    }

    public boolean isNeedRedirectAction(String action) {
        return action != null && redirectActions.contains(action);
    }

    public boolean isPackageRunning(String inputPkg) {
        return !CPackageManagerService.get().isPackageStopped(inputPkg);
    }

    public boolean isPlugMainProcessRunning(String pkg) {
        synchronized (processRecordsByKey) {
            return processRecordsByKey.get(getPrKey(pkg, pkg)) != null;
        }
    }

    public Set<String> getRunningPackages() {
        Set<String> packages = new HashSet<>();
        synchronized (processRecordsByKey) {
            for (ProcessRecord record : processRecordsByKey.values()) {
                packages.add(record.packageName);
            }
        }
        return packages;
    }

    public boolean filterBroadcast(Intent intent, String packageName) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)) {
            if (intent.getData() != null) {
                String pkg = intent.getData().getSchemeSpecificPart();
                if (TextUtils.equals(pkg, packageName)) {
                    return true;
                }
                if (packageManager.isPlug(pkg)) {
                    if (intent.hasExtra(Intent.EXTRA_UID)) {
                        intent.putExtra(Intent.EXTRA_UID, android.os.Process.myUid());
                    }
                }
            }
        } else if (TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)) {
            if (intent.getData() != null) {
                String pkg = intent.getData().getSchemeSpecificPart();
                if (pkg != null && packageManager.isPlug(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeConnection(IBinder connectionToken) {
        for (int i = 0; i < connectionRecords.size(); i++) {
            ServiceConnectionRecord r = connectionRecords.valueAt(i);
            r.connectionBinders.remove(connectionToken);
            if (r.connectionBinders.size() == 0) {
                connectionRecords.removeAt(i);
                i--;
            }
        }
    }

    private ProcessRecord getProcessRecordLocked(String packageName, String processName) {
        String key = getPrKey(packageName, processName);
        return processRecordsByKey.get(key);
    }

    @Override
    public void removeServiceConnection(IPlugClient client, IBinder connectionToken) {
        synchronized (processRecordsByKey) {
            for (int i = 0; i < connectionRecords.size(); i++) {
                ServiceConnectionRecord r = connectionRecords.valueAt(i);
                if (r.connectionBinders.contains(connectionToken)) {
                    ProcessRecord serviceProcess = processRecordsByVpid.get(r.vpid);
                    if (serviceProcess != null) {
                        try {
                            serviceProcess.client.removeServiceConnection(client, connectionToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            ProcessRecord callerProcess = getProcessRecordLocked(client);
            if (callerProcess != null) {
                callerProcess.binders.remove(connectionToken);
            }
            removeConnection(connectionToken);
        }
    }

    @Override
    public void finishBroadcast(CPendingResultInfo resultInfo) {
        PendingBroadcast broadcast;
        synchronized (pendingBroadcasts) {
            broadcast = pendingBroadcasts.remove(resultInfo.token);
            pendingResultHandler.removeMessages(0, resultInfo.token);
        }
        if (broadcast != null) {
            resultInfo.getPendingResult().finish();
        }
    }

    private PendingResultHandler pendingResultHandler;

    private class PendingResultHandler extends Handler {
        public PendingResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PendingBroadcast broadcast = null;
            synchronized (pendingBroadcasts) {
                broadcast = pendingBroadcasts.remove(msg.obj);
            }
            if (broadcast != null) {
                broadcast.resultInfo.getPendingResult().finish();
            }
        }
    }

    @Override
    public boolean isAppRunning(String packageName) {
        return processRecordsByKey.get(getPrKey(packageName, packageName)) != null;
    }

    public void forceStopPackage(String packageName) {
    }

    public void onNewAccountAdded(String accountName) {
    }

    @Override
    public boolean getBillingStatus() {
        return false;
    }

    @Override
    public void reportBadgerPackage(String packageName, String className, int count) {
        // the clone's count shows on the host's own launcher icon
        BadgeHandler.BadgeSpec badge = new BadgeHandler.GenericBadgeCount();
        Intent launcher = CRuntime.hostContext.getPackageManager().getLaunchIntentForPackage(CRuntime.hostPkgName);
        CRuntime.hostContext.sendBroadcast(new Intent(BadgeHandler.GenericBadgeCount.action).putExtra(badge.getCountKey(), count)
                .putExtra(badge.getPackageKey(), CRuntime.hostPkgName).putExtra(badge.getClassNameKey(), launcher.getComponent().getClassName()));
    }


    @Override
    public void putSettingsProviderValue(int userId, String key, String value) {
        SettingsStore.getInstance().put(userId, key, value);
    }


    @Override
    public String getSettingsProviderValue(int userId, String key) {
        return SettingsStore.getInstance().get(userId, key);
    }


    @Override
    public void deleteSettingsProviderValue(int userId, String key) {
        SettingsStore.getInstance().delete(userId, key);
    }

    @Override
    public void broadcastToSystem(Intent intent, String receiverPermission, boolean onlySystemRegister, boolean sticky) {
        if (sticky) {
            CRuntime.hostContext.sendStickyBroadcast(intent);
        } else if (onlySystemRegister) {
            CRuntime.hostContext.sendOrderedBroadcast(intent, receiverPermission);
        } else {

            CRuntime.hostContext.sendBroadcast(intent, receiverPermission);
        }
    }

    @Override
    public boolean canReceiveBroadcast(Intent intent) {
        synchronized (processRecordsByKey) {
            for (ProcessRecord process : processRecordsByKey.values()) {
                synchronized (process.intentFilters) {
                    Collection<ArrayList<IntentFilter>> intentList = process.intentFilters.values();
                    synchronized (intentList) {
                        for (ArrayList<IntentFilter> filters : intentList) {
                            if (filters != null) {
                                for (IntentFilter filter : filters) {
                                    if (filter != null) {
                                        if (filter.match(null, intent, false, CActivityManagerService.class.getSimpleName()) >= 0) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        synchronized (staticReceiversByKey) {
            if (staticReceiversByKey.size() > 0) {
                for (int i = 0; i < staticReceiversByKey.size(); i++) {
                    Collection<Map<String, List<StaticReceiver>>> receiverMaps = staticReceiversByKey.values();
                    for (Map<String, List<StaticReceiver>> pkgMap : receiverMaps) {
                        Collection<List<StaticReceiver>> receivers = pkgMap.values();
                        synchronized (receivers) {
                            for (List<StaticReceiver> re : receivers) {
                                synchronized (re) {
                                    for (StaticReceiver r : re) {
                                        if (r != null) {
                                            if (r.receiverInfo.filters != null) {
                                                for (IntentFilter f : r.receiverInfo.filters) {
                                                    if (f.match(null, intent, false, CActivityManagerService.class.getSimpleName()) >= 0) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public String[] getPidPackages(int pid) {
        synchronized (processRecordsByKey) {
            for (int i = 0; i < processRecordsByVpid.size(); i++) {
                ProcessRecord record = processRecordsByVpid.valueAt(i);
                if (record == null) {
                    continue;
                }
                if (record.pid == pid) {
                    return record.packageNames.toArray(new String[0]);
                }
            }
        }
        return null;
    }

    @Override
    public CParceledListSlice getRunningAppProcesses() {
        SparseArray<ProcessRecord> recordsByPid = new SparseArray<>();
        synchronized (processRecordsByKey) {
            for (ProcessRecord record : processRecordsByKey.values()) {
                recordsByPid.put(record.pid, record);
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            processes = new ArrayList<>();
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            if (info.pid == android.os.Process.myPid()) {
                iterator.remove();
                continue;
            }
            if (PlugClient.getHostPkg().equals(info.processName)) {
                iterator.remove();
                continue;
            }
            if (info.uid == android.os.Process.myUid()) {
                ProcessRecord record = recordsByPid.get(info.pid);
                if (record == null) {
                    iterator.remove();
                    continue;
                }
                // 用插件进程信息替换代理进程信息
                info.importanceReasonCode = 0;
                info.importanceReasonComponent = null;
                info.importanceReasonPid = 0;
                info.processName = record.processName;
                info.pkgList = record.packageNames.toArray(new String[0]);
            }
        }
        return new CParceledListSlice<>(processes);
    }

    @Override
    public CParceledListSlice getRunningServices(int maxNum) {
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(maxNum);
        if (services == null) {
            services = new ArrayList<>();
        }
        Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo info = iterator.next();
            // 去掉宿主的代理服务
            if (info.uid == android.os.Process.myUid() && StubServices.indexOf(info.service.getClassName()) >= 0) {
                iterator.remove();
            }
        }
        synchronized (processRecordsByKey) {
            for (ProcessRecord record : processRecordsByKey.values()) {
                try {
                    services.addAll(record.client.allRunningServices());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return new CParceledListSlice<>(services);
    }

    @Override
    public CParceledListSlice getRunningTasks(int maxNum) {
        return new CParceledListSlice<>(taskStack.getRunningTasks(maxNum));
    }

    @Override
    public CParceledListSlice getRecentTasks(int maxNum, int flags) {
        return new CParceledListSlice<>(taskStack.getRecentTasks(maxNum, flags));
    }

    @Override
    public void setPendingIntentCache(IBinder binder, String creator, int type) {
        pendingIntentCache.put(binder, creator, type);
    }

    @Override
    public void clearPendingIntentCache(IBinder binder) {
        pendingIntentCache.remove(binder);
    }

    @Override
    public String getPendingIntentCreator(IBinder binder) {
        CPendingIntent cached = pendingIntentCache.get(binder);
        if (cached != null) {
            return cached.creator;
        }
        PendingIntent pendingIntent = CPendingIntent.findPendingIntent(binder);
        if (pendingIntent != null) {
            return pendingIntent.getTargetPackage();
        }
        return null;
    }

    @Override
    public int getPendingIntentType(IBinder binder) {
        CPendingIntent cached = pendingIntentCache.get(binder);
        if (cached != null) {
            return cached.type;
        }
        return -1;
    }

    public void updateClientFakeCameraBitmap(int vpid, final Bitmap bitmap) {
        // FakeCameraActivity runs in the host's process: it finds the picture there
        CameraStub.setFakeBitmap(bitmap);
        final ProcessRecord record = processRecordsByVpid.get(vpid);
        if (record != null) {
            try {
                record.client.updateFakeCameraBitmap(bitmap);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private class StaticReceiver extends BroadcastReceiver {
        public CReceiverInfo receiverInfo;

        private StaticReceiver(CReceiverInfo info) {
            receiverInfo = info;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 || isInitialStickyBroadcast()) {
                return;
            }
            StubIntents.StubIntent stubIntent = StubIntents.parseStubIntentRecord(intent);
            if (stubIntent != null) {
                if (stubIntent.caller != null && !stubIntent.caller.equals(receiverInfo.component.getPackageName())) {
                    return;
                }
                if (stubIntent.component != null && !stubIntent.component.equals(receiverInfo.component)) {
                    return;
                }
                intent = stubIntent.intent;
            }
            if (intent.getAction() != null) {
                if(ActionFilter.isBlockedAction(intent.getAction())){
                    return;
                }
            }
            String pkg = receiverInfo.component.getPackageName();
            if (GmsPackages.isGmsReceiverIntent(intent)) {
                BroadcastReceiver.PendingResult result = goAsync();
                CPendingResultInfo finisher = new CPendingResultInfo(result);
                if (!CActivityManagerService.this.onReceive(receiverInfo.component, receiverInfo.processName, finisher, intent)) {
                    result.finish();
                }
            } else {
                if (AllowedActions.isAllowedPackage(pkg)) {
                    BroadcastReceiver.PendingResult result = goAsync();
                    CPendingResultInfo finisher = new CPendingResultInfo(result);
                    if (!CActivityManagerService.this.onReceive(receiverInfo.component, receiverInfo.processName, finisher, intent)) {
                        result.finish();
                    }
                } else if (isPackageRunning(pkg)) {
                    BroadcastReceiver.PendingResult result = goAsync();
                    CPendingResultInfo finisher = new CPendingResultInfo(result);
                    if (!CActivityManagerService.this.onReceive(receiverInfo.component, receiverInfo.processName, finisher, intent)) {
                        result.finish();
                    }
                }
            }
        }
    }

    @Override
    public void setAutoPipEnable(boolean enable) {
        autoPipEnabled = enable;
    }

    @Override
    public void setPipTaskId(int taskId) {
        pipTaskId = taskId;
    }

    @Override
    public boolean isAutoPipEnable() {
        return autoPipEnabled;
    }

    @Override
    public int getPipTaskId() {
        return autoPipEnabled ? pipTaskId : -1;
    }

    private void clearAllStaticReceivers() {
        synchronized (staticReceiversByKey) {
            Collection<Map<String, List<StaticReceiver>>> receiverMaps = staticReceiversByKey.values();
            for (Map<String, List<StaticReceiver>> pkgMap : receiverMaps) {
                Collection<List<StaticReceiver>> receivers = pkgMap.values();
                for (List<StaticReceiver> re : receivers) {
                    for (StaticReceiver r : re) {
                        try {
                            CRuntime.hostContext.unregisterReceiver(r);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        staticReceiversByKey.clear();
    }

    private void unRegisterStaticStubReceivers(String targetPackage, String targetProcess) {
        synchronized (staticReceiversByKey) {
            Map<String, List<StaticReceiver>> pkg = staticReceiversByKey.get(targetPackage + "@" + targetProcess);

            if (pkg != null) {
                Iterator<Map.Entry<String, List<StaticReceiver>>> iterator = pkg.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<StaticReceiver>> entry = iterator.next();
                    if (!entry.getKey().startsWith("!")) {
                        iterator.remove();
                    } else {
                        continue;
                    }
                    for (StaticReceiver r : entry.getValue()) {
                        try {
                            CRuntime.hostContext.unregisterReceiver(r);
                        } catch (Exception e) {
                        }
                    }
                }
                if (pkg.size() == 0) {
                    staticReceiversByKey.remove(targetPackage);
                }
            }
        }
    }

    @Override
    public void registerStaticReceiver(String targetPackage, String targetProcess) {
        Map<String, List<StaticReceiver>> pkg;
        synchronized (staticReceiversByKey) {
            pkg = staticReceiversByKey.get(targetPackage);
            if (pkg == null) {
                pkg = new HashMap<>();
                staticReceiversByKey.put(targetPackage, pkg);
            }
        }

        List<CReceiverInfo> infoList = CPackageManagerService.get().queryStaticReceivers(targetPackage, targetProcess);
        if (infoList != null) {
            for (CReceiverInfo info : infoList) {
                String key = info.component.getClassName();
                if (!pkg.containsKey(key)) {
                    String processKey = "!" + key;
                    if (!pkg.containsKey(processKey)) {
                        if (isContainsGoogleC2dmReceiver(info)) {
                            key = processKey;
                        }
                        List<StaticReceiver> receivers = new ArrayList<>();
                        IntentFilter filter;
                        StaticReceiver r = new StaticReceiver(info);
                        try {
                            String action = StubIntents.buildStubAction(info.component);
                            CRuntime.hostContext.registerReceiver(r, new IntentFilter(action), null, pendingResultHandler);
                        }catch (Exception e){
                            try {
                                // 注册失败时稍等后重试一次
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }
                            String action = StubIntents.buildStubAction(info.component);
                            CRuntime.hostContext.registerReceiver(r, new IntentFilter(action), null, pendingResultHandler);
                        }
                        receivers.add(r);
                        if (info.filters != null) {
                            if (info.filters.length > 0) {
                                for (int j = 0; j < info.filters.length; j++) {
                                    filter = info.filters[j];
                                    if (filter != null) {
                                        r = new StaticReceiver(info);
                                        receivers.add(r);
                                        IntentFilter filterProtected =
                                            CPackageManagerService.get().checkForProtectedActions(info.filters[j]);
                                        CRuntime.hostContext.registerReceiver(r, filterProtected != null ? filterProtected : filter, null, pendingResultHandler);
                                    }
                                }
                            }
                        }
                        synchronized (pkg) {
                            pkg.put(key, receivers);
                        }
                    }
                }
            }
        }
    }



    private boolean isContainsGoogleC2dmReceiver(CReceiverInfo receiver) {
        if(receiver.filters!=null&&receiver.filters.length>0){
            for(int i=0;i<receiver.filters.length;i++){
                for(String action: GmsPackages.c2dmActions){
                    if(receiver.filters[i]!=null&&receiver.filters[i].matchAction(action)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
