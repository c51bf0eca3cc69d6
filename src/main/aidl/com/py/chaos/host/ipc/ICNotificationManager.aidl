package com.py.chaos.host.ipc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import com.py.chaos.parcel.OriNotification;
import com.py.chaos.parcel.StubNotification;

interface ICNotificationManager {
    void cancelAllNotifications(String packageName);
    StubNotification cancelNotificationWithTag(String packageName, int id, String tag);
    PendingIntent createNotificationProxyIntent(String pkg, int id, String tag, String position, int type, in PendingIntent pendingIntent);
    StubNotification createStubNotification(String packageName, int id, String tag, in Notification notification, in ComponentName name, IBinder listenerToken);
    Notification fixNotification(String pkg, in Notification notification);
    OriNotification getOriNotification(int vid, String vtag, String pkg);
    boolean isChannelGroupExist(String channelGroupId);
    void removeNotification(in ComponentName name);
    int getNotificationIconOverride(String pkg);
}
