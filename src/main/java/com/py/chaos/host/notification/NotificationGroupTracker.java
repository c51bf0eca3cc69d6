/*
 * Tracks notifications as CNotificationAfterM objects in a process-wide map and reports additions
 * and removals to registered callbacks. add stores each record under its key. A new group summary
 * removes the stored children of its group, and a child whose group already has a stored summary
 * is stored silently. cancel removes entries by package, id and tag. autoCancel does the same but
 * only for dismissible entries, and reports whether any went. The map and the callback list each
 * act as their own lock, and callbacks run only after the map lock is released.
 */
package com.py.chaos.host.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotificationGroupTracker {
    /**
     * Created lazily by getInstance and shared by all callers afterwards.
     */
    private static NotificationGroupTracker instance = null;

    public static NotificationGroupTracker getInstance() {
        synchronized (NotificationGroupTracker.class) {
            synchronized (NotificationGroupTracker.class) {
                if (instance == null)
                    instance = new NotificationGroupTracker();
            }
            return instance;
        }
    }

    /**
     * Keyed by getKey(), so re-adding the same key replaces the stored object. Every access
     * synchronizes on this map.
     */
    private Map<String, CNotificationAfterM> records = new HashMap<>();
    /**
     * Callbacks are only appended here. Every access synchronizes on this list.
     */
    private List<NotificationCallback> listeners = new ArrayList<>();

    public void addListener(NotificationCallback listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the first stored summary of groupKey, or null. HashMap order picks one if there are
     * several.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private CNotificationAfterM findGroupSummary(String groupKey) {
        synchronized (records) {
            for (CNotificationAfterM r : records.values()) {
                if (TextUtils.equals(r.getNotification().getGroup(), groupKey)
                        && isGroupSummary(r))
                    return r;
            }
        }

        return null;
    }

    /**
     * Removes and returns every stored child of groupKey, keeping summaries. Returns null when
     * none matched, and add tests for null before notifying.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private List<CNotificationAfterM> removeGroupRecords(String groupKey) {
        List<CNotificationAfterM> result = new ArrayList<>();

        synchronized (records) {
            Iterator<Map.Entry<String, CNotificationAfterM>> iterator = records.entrySet().iterator();
            while(iterator.hasNext()) {
                CNotificationAfterM r = iterator.next().getValue();
                if(TextUtils.equals(groupKey, r.getNotification().getGroup())) {
                    if(isGroupChild(r)) {
                        result.add(r);
                        iterator.remove();
                    }
                }
            }
        }

        return result.size() != 0 ? result : null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isGroupSummary(CNotificationAfterM record) {
        Notification n = record.getNotification();
        return n.getGroup() != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * A record with a group but without FLAG_GROUP_SUMMARY is a child. One with no group is
     * neither child nor summary and is always posted.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isGroupChild(CNotificationAfterM record) {
        Notification n = record.getNotification();
        return n.getGroup() != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0;
    }

    /**
     * An exception thrown by one callback is printed, and the remaining callbacks still run.
     */
    private void notifyPosted(CNotificationAfterM record) {
        synchronized (listeners) {
            for(NotificationCallback l : listeners) {
                try {
                    l.onNotificationAdded(record);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Every callback receives the same list instance.
     */
    private void notifyRemoved(List<CNotificationAfterM> r) {
        synchronized (listeners) {
            for(NotificationCallback l : listeners) {
                try {
                    l.onNotificationsRemoved(r);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches on package, id and tag together. Two null tags count as equal under
     * TextUtils.equals. All matches are removed, and callbacks fire once, only if something was
     * removed.
     */
    public void cancel(String pkg, int id, String tag) {
        List<CNotificationAfterM> rets = new ArrayList<>();

        synchronized (records) {
            Iterator<Map.Entry<String, CNotificationAfterM>> iterator = records.entrySet().iterator();
            while(iterator.hasNext()) {
                CNotificationAfterM nr = iterator.next().getValue();
                if(TextUtils.equals(nr.getPackageName(), pkg) && nr.getId() == id &&
                        TextUtils.equals(nr.getTag(), tag)) {
                    rets.add(nr);
                    iterator.remove();
                }
            }
        }

        if(rets.size() > 0) {
            notifyRemoved(rets);
        }
    }

    /**
     * Same matching as cancel, but entries whose isDismissible() is false stay in place. Returns
     * true only when at least one entry was removed and reported.
     */
    public boolean autoCancel(String pkg, int id, String tag) {
        List<CNotificationAfterM> rets = new ArrayList<>();

        synchronized (records) {
            Iterator<Map.Entry<String, CNotificationAfterM>> iterator = records.entrySet().iterator();
            while(iterator.hasNext()) {
                CNotificationAfterM nr = iterator.next().getValue();
                if(TextUtils.equals(nr.getPackageName(), pkg) && nr.getId() == id &&
                        TextUtils.equals(nr.getTag(), tag) && nr.isDismissible()) {
                    rets.add(nr);
                    iterator.remove();
                }
            }
        }

        if(rets.size() > 0) {
            notifyRemoved(rets);
            return true;
        } else {
            return false;
        }
    }

    public void add(CNotificationAfterM record) {
        List<CNotificationAfterM> groupRemoved = null;

        synchronized (records) {
            // Storing happens first, so a child that is filtered out below is still in the map and
            // can be removed by cancel or by a later summary of its group.
            records.put(record.getKey(), record);

            if (isGroupSummary(record)) {
                // Delete all group children
                Notification n = record.getNotification();
                groupRemoved = removeGroupRecords(n.getGroup());
            } else {
                // Example: a summary for group "g" is stored. A child tagged "g" then arrives,
                // findGroupSummary returns that summary, and add returns before notifyPosted.
                if (isGroupChild(record)) {
                    CNotificationAfterM p = findGroupSummary(record.getNotification().getGroup());
                    if (p != null) {
                        // Filter this notification
                        return;
                    }
                }
            }
        }

        // Removed children are reported before the new record is posted.
        if (groupRemoved != null) {
            notifyRemoved(groupRemoved);
        }

        notifyPosted(record);
    }
}
