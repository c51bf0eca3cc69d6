package com.py.chaos.jobs;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Binder;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.py.chaos.Device;
import com.py.chaos.host.notification.VNotificationManagerService;
import com.py.chaos.parcel.StubNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** A clone's notifications: rewritten by its process's hook, posted under the host on the channel the clone made, cancelled by the clone's own id. */
@RunWith(RobolectricTestRunner.class)
public class CloneNotificationTest {

    static final String CLONE = "com.example.clone";

    @Test
    public void aClonesGroupIsPostedUnderTheHostAndFollowsACancel() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        systemService(nm);
        Device.launchClone();
        Device.enterCloneProcess();
        INotificationManager service = (INotificationManager) ref.android.app.NotificationManager.getService.invoke();
        // what the clone's NotificationManager.createNotificationChannel(channel) sends on a device
        service.createNotificationChannels(CLONE, new ParceledListSlice<>(Collections.singletonList(
                new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT))));

        PendingIntent open = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent().setClassName(CLONE, CLONE + ".MainActivity"), PendingIntent.FLAG_IMMUTABLE);
        // what the clone's NotificationManager.notify(id, n) sends on a device
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 7, message("first", open), 0);
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 8, message("second", null), 0);

        StatusBarNotification[] posted = nm.getActiveNotifications();
        assertEquals(2, posted.length);
        for (StatusBarNotification sbn : posted) {
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sbn.getPackageName());
            assertEquals("g", sbn.getNotification().getGroup());
            assertNotNull(nm.getNotificationChannel(sbn.getNotification().getChannelId()));
        }
        Notification first = find(posted, "first");
        assertNotSame(open, first.contentIntent);

        service.cancelNotificationWithTag(CLONE, CLONE, null, 7, 0);
        posted = nm.getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("second", posted[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("g", posted[0].getNotification().getGroup());
    }

    @Test
    public void aServicesNotificationGoesWhenTheServiceIsRemoved() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.launchClone();
        VNotificationManagerService host = VNotificationManagerService.get();
        ComponentName player = new ComponentName(CLONE, CLONE + ".PlayerService");
        // what the clone's startForeground(30, n) leaves: the host's record and the device's copy under the stub's id
        Notification n = message("playing", null);
        StubNotification stub = host.createStubNotification(CLONE, 30, null, n, player, new Binder());
        nm.notify(stub.tag, stub.id, n);
        assertEquals(1, nm.getActiveNotifications().length);

        host.removeNotification(player);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    static Notification message(String text, PendingIntent open) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Clone").setContentText(text).setGroup("g").setContentIntent(open).build();
    }

    static Notification find(StatusBarNotification[] posted, String text) {
        for (StatusBarNotification sbn : posted) {
            if (text.equals(sbn.getNotification().extras.getString(Notification.EXTRA_TEXT))) {
                return sbn.getNotification();
            }
        }
        throw new AssertionError("not posted: " + text);
    }

    /** Robolectric's NotificationManager does not reach INotificationManager: this stands for the system's service behind it */
    static void systemService(NotificationManager nm) {
        Object system = Proxy.newProxyInstance(INotificationManager.class.getClassLoader(), new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("enqueueNotificationWithTag")) {
                assertEquals(RuntimeEnvironment.getApplication().getPackageName(), args[0]);
                nm.notify((String) args[2], (int) args[3], (Notification) args[4]);
            } else if (method.getName().equals("createNotificationChannels")) {
                nm.createNotificationChannels(((ParceledListSlice<NotificationChannel>) args[1]).getList());
            } else if (method.getName().equals("cancelNotificationWithTag")) {
                nm.cancel((String) args[2], (int) args[3]);
            } else if (method.getName().equals("asBinder")) {
                throw new UnsupportedOperationException();
            }
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
        });
        ref.android.app.NotificationManager.sService.set((android.os.IInterface) system);
    }
}
