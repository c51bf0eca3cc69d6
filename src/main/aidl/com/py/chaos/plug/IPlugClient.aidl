package com.py.chaos.plug;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.py.chaos.host.pm.CPendingResultInfo;
import com.py.chaos.parcel.VirtualDevice;

interface IPlugClient {
    boolean startActivity(IBinder token, in Intent intent, in Bundle options);
    boolean startActivities(IBinder token, in Intent[] intents, in Bundle options);
    void stopActivity(IBinder token);
    void newIntents(IBinder token, String resultWho, in Intent intent);
    boolean stopService(in ComponentName component, int stopType);
    void addServiceConnection(IPlugClient serviceThread, IBinder serviceToken, in ComponentName component);
    void removeServiceConnection(IPlugClient client, IBinder connectionToken);
    oneway void sendBroadcast(in ComponentName component, in CPendingResultInfo resultInfo, in Intent intent);
    IBinder getContentProvider(in ProviderInfo providerInfo);
    List<ActivityManager.RunningServiceInfo> allRunningServices();
    void resetVirtualDevice(in VirtualDevice device);
    void updateFakeCameraBitmap(in Bitmap bitmap);
}
