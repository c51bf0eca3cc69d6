package com.py.chaos.jobs;

import android.app.Notification;

import com.py.chaos.host.notification.CNotificationAfterM;
import com.py.chaos.host.notification.NotificationCallback;
import com.py.chaos.host.notification.NotificationGroupRegistry;
import com.py.chaos.host.notification.NotificationGroupTracker;
import com.py.chaos.host.notification.NotificationListener;
import com.py.chaos.host.notification.NotificationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The host's group rules: a summary takes its children's place, a child under a summary is held back, a cancel reports its record. */
@RunWith(RobolectricTestRunner.class)
public class NotificationGroupTest {

    final List<String> events = new ArrayList<>();

    @Test
    public void theTrackerLetsASummaryReplaceItsChildren() {
        NotificationGroupTracker tracker = NotificationGroupTracker.getInstance();
        List<NotificationCallback> listeners = ReflectionHelpers.getField(tracker, "listeners");
        listeners.add(new NotificationCallback() {
            public void onNotificationAdded(CNotificationAfterM n) { events.add("posted " + n.getId()); }
            public void onNotificationsAdded(List<CNotificationAfterM> list) { events.add("removed " + ids(list)); }
        });
        tracker.add(new CNotificationAfterM(null, "t", 1, null, notification("a", false)));
        tracker.add(new CNotificationAfterM(null, "t", 2, null, notification("a", false)));
        tracker.add(new CNotificationAfterM(null, "t", 3, null, notification("a", true)));
        tracker.add(new CNotificationAfterM(null, "t", 4, null, notification("a", false)));
        tracker.cancel("t", 3, null);

        assertEquals("[posted 1, posted 2, removed [1, 2], posted 3, removed [3]]", events.toString());
    }

    @Test
    public void theRegistryKeepsEachRecordUnderItsOwnKey() {
        NotificationGroupRegistry registry = NotificationGroupRegistry.getInstance();
        List<NotificationListener> listeners = ReflectionHelpers.getField(registry, "listeners");
        listeners.add(new NotificationListener() {
            public void onNotificationRemoved(NotificationRecord n) { events.add("posted " + n.getId()); }
            public void onNotificationsCleared(Collection<NotificationRecord> list) { events.add("removed " + list.size()); }
        });
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 1, null, notification("b", false)));
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 2, null, notification("b", false)));
        registry.add(new NotificationRecord(null, RuntimeEnvironment.getApplication(), "r", 3, null, notification("b", true)));

        assertEquals("[posted 1, posted 2, removed 2, posted 3]", events.toString());
    }

    static Notification notification(String group, boolean summary) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setGroup(group).setGroupSummary(summary).build();
    }

    static List<Integer> ids(List<CNotificationAfterM> list) {
        List<Integer> ids = new ArrayList<>();
        for (CNotificationAfterM n : list) {
            ids.add(n.getId());
        }
        java.util.Collections.sort(ids);
        return ids;
    }
}
