package com.py.chaos.jobs;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.py.chaos.Device;
import com.py.chaos.host.notification.NotificationGroupRegistry;
import com.py.chaos.host.notification.NotificationListener;
import com.py.chaos.host.notification.NotificationRecord;
import com.py.chaos.host.notification.VNotificationManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host's group rules: a clone's summary takes its children's place on the device, its cancel takes the group; the registry (before Android 6) reports likewise. */
@RunWith(RobolectricTestRunner.class)
public class NotificationGroupTest {

    static final String CLONE = "com.example.clone";

    final List<String> events = new ArrayList<>();

    @Test
    public void aClonesSummaryTakesItsChildrenAndItsCancelTheGroup() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        CloneNotificationTest.systemService(nm);
        Device.launchClone();
        Device.enterCloneProcess();
        INotificationManager service = (INotificationManager) ref.android.app.NotificationManager.getService.invoke();

        // what the clone's NotificationManager.notify(id, n) and cancel(id) send on a device
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 1, notification("a", false), 0);
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 2, notification("a", false), 0);
        assertEquals(2, nm.getActiveNotifications().length);
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 3, notification("a", true), 0);
        StatusBarNotification[] posted = nm.getActiveNotifications();
        assertEquals(1, posted.length);
        assertTrue((posted[0].getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        service.cancelNotificationWithTag(CLONE, CLONE, null, 3, 0);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void aClonesCancelOfATakenChildCancelsThatChildAlone() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        CloneNotificationTest.systemService(nm);
        // the host as the program's start has it (other cases share it): no records, untagged host ids from 1
        VNotificationManagerService host = VNotificationManagerService.get();
        ReflectionHelpers.setField(host, "nextId", 0);
        ReflectionHelpers.<Map<?, ?>>getField(host, "notifications").clear();
        Device.launchClone();
        Device.enterCloneProcess();
        INotificationManager service = (INotificationManager) ref.android.app.NotificationManager.getService.invoke();

        service.enqueueNotificationWithTag(CLONE, CLONE, null, 20, notification(null, false), 0);
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 1, notification("chat", false), 0);
        service.enqueueNotificationWithTag(CLONE, CLONE, "thread-ben", 12, notification("chat", false), 0);
        // the clone's active notifications name the tagged one by the clone's own tag
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getTag() != null) {
                assertEquals("thread-ben", host.getOriNotification(sbn.getId(), sbn.getTag(), CLONE).tag);
            }
        }
        service.enqueueNotificationWithTag(CLONE, CLONE, null, 10, notification("chat", true), 0);
        assertEquals("[chat summary, loose]", shown(nm));

        service.cancelNotificationWithTag(CLONE, CLONE, null, 1, 0);
        service.cancelNotificationWithTag(CLONE, CLONE, "thread-ben", 12, 0);
        assertEquals("[chat summary, loose]", shown(nm));
        service.cancelNotificationWithTag(CLONE, CLONE, null, 10, 0);
        assertEquals("[loose]", shown(nm));
    }

    @Test
    public void theRegistryKeepsEachRecordUnderItsOwnKey() {
        NotificationGroupRegistry registry = NotificationGroupRegistry.getInstance();
        registry.addListener(new NotificationListener() {
            public void onNotificationPosted(NotificationRecord n) { events.add("posted " + n.getId()); }
            public void onNotificationsCleared(Collection<NotificationRecord> list) { events.add("removed " + list.size()); }
        });
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 1, null, notification("b", false)));
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 2, null, notification("b", false)));
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 3, null, notification("b", true)));

        assertEquals("[posted 1, posted 2, removed 2, posted 3]", events.toString());
    }

    static String shown(NotificationManager nm) {
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            shown.add(n.getGroup() == null ? "loose" : n.getGroup() + ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? " summary" : " child"));
        }
        Collections.sort(shown);
        return shown.toString();
    }

    static Notification notification(String group, boolean summary) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setGroup(group).setGroupSummary(summary).build();
    }
}
