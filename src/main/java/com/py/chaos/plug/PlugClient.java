package com.py.chaos.plug;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Handler;

import com.py.chaos.host.pm.CPendingResultInfo;
import com.py.chaos.host.service.ServiceManager2;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.hook.android.app.InstrumentationProxy;
import com.py.chaos.plug.hook.android.hardware.CameraStub;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.VirtualDeviceManager;

import java.util.List;

/**
 * The clone process's binder, made when the host starts the process (ProviderStub "stub.init.process"
 * or a ServiceStub start) and handed to the host, which drives this process's activities, broadcasts,
 * providers and services through it.
 */
public class PlugClient extends IPlugClient.Stub {

    private static PlugClient sClient;
    private static boolean stoped;

    private final int cPid;
    private final String plugPkg;
    private final String processName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlugClient(int cPid, String plugPkg, String processName) {
        this.cPid = cPid;
        this.plugPkg = plugPkg;
        this.processName = processName;
    }

    public static synchronized PlugClient create(int cpid, String packageName, String processName) {
        if (sClient == null) {
            sClient = new PlugClient(cpid, packageName, processName);
            CRuntime.plugPkgName = packageName;
            IBinder host = PlugManager.getInstance().bindDaemon() != null ? PlugManager.getInstance().bindDaemon().asBinder() : null;
            if (host != null) {
                try {
                    // without the host the clone can't start anything any more
                    host.linkToDeath(new DeathRecipient() {
                        @Override
                        public void binderDied() {
                            stoped = true;
                        }
                    }, 0);
                } catch (Exception e) {
                    stoped = true;
                }
            }
        }
        return sClient;
    }

    public static PlugClient get() {
        return sClient;
    }

    /** connects this process to the host's services for the given user (-1: the current one) */
    public static void init(int userId) {
        PlugManager.getInstance().setUserId(userId);
    }

    public static int getCPid() {
        return sClient != null ? sClient.cPid : -1;
    }

    public static String getHostPkg() {
        return CRuntime.hostPkgName;
    }

    public static String getPlugPkg() {
        return sClient != null ? sClient.plugPkg : CRuntime.getCurrentPkg();
    }

    public static String getPlugProcessName() {
        return sClient != null ? sClient.processName : null;
    }

    public static boolean isStoped() {
        return stoped;
    }

    @Override
    public boolean startActivity(IBinder token, Intent intent, Bundle options) {
        PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
        if (info == null || info.activity == null) {
            return false;
        }
        info.activity.startActivity(intent, options);
        return true;
    }

    @Override
    public boolean startActivities(IBinder token, Intent[] intents, Bundle options) {
        PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
        if (info == null || info.activity == null) {
            return false;
        }
        info.activity.startActivities(intents, options);
        return true;
    }

    @Override
    public void stopActivity(IBinder token) {
        final PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
        if (info != null && info.activity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    info.activity.finish();
                }
            });
        }
    }

    @Override
    public void newIntents(IBinder token, String resultWho, final Intent intent) {
        final PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(token);
        if (info != null && info.activity != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    InstrumentationProxy.get().callActivityOnNewIntent(info.activity, intent);
                }
            });
        }
    }

    @Override
    public boolean stopService(ComponentName component, int stopType) {
        return ServiceManager2.getInstance().scheduleStop(component, stopType);
    }

    @Override
    public void addServiceConnection(IPlugClient serviceThread, IBinder serviceToken, ComponentName component) {
        ServiceManager2.getInstance().enqueueBind(component, serviceThread, serviceToken);
    }

    @Override
    public void removeServiceConnection(IPlugClient client, IBinder connectionToken) {
        ServiceManager2.getInstance().enqueueUnbind(client, connectionToken);
    }

    @Override
    public void sendBroadcast(final ComponentName component, final CPendingResultInfo resultInfo, final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PlugManager.getInstance().deliverBroadcast(component, resultInfo, intent);
            }
        });
    }

    @Override
    public IBinder getContentProvider(ProviderInfo providerInfo) {
        return PlugManager.getInstance().getLocalProvider(providerInfo);
    }

    @Override
    public List<ActivityManager.RunningServiceInfo> allRunningServices() {
        return ServiceManager2.getInstance().getRunningServices();
    }

    @Override
    public void resetVirtualDevice(VirtualDevice device) {
        VirtualDeviceManager.getInstance().update(device);
    }

    @Override
    public void updateFakeCameraBitmap(Bitmap bitmap) {
        CameraStub.setFakeBitmap(bitmap);
    }
}
