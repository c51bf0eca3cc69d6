/*
 * Keeps a process-wide map of notification records and tells registered listeners when records are
 * posted or cleared, applying group rules along the way. add stores each record under its key. A
 * group summary evicts the stored children of its group, and a child whose group already has a
 * stored summary is kept but not announced. cancel removes records by package, id and tag. The
 * records map and the listener list each serve as their own lock, and listeners are called only
 * after the records lock has been released.
 */
package com.py.chaos.host.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotificationGroupRegistry
{
    /**
     * Created lazily by getInstance and shared by all callers afterwards.
     */
    private static NotificationGroupRegistry instance = null;

    public static NotificationGroupRegistry getInstance() {
        synchronized (NotificationGroupRegistry.class) {
            synchronized (NotificationGroupRegistry.class) {
                if (instance == null)
                    instance = new NotificationGroupRegistry();
            }
            return instance;
        }
    }

    /**
     * Keyed by NotificationRecord.getKey(), so a later record with the same key replaces the
     * earlier one. Every access synchronizes on this map.
     */
    private Map<String, NotificationRecord> records = new HashMap<>();
    /**
     * Listeners are only appended; no method here removes one. Every access synchronizes on this
     * list.
     */
    private List<NotificationListener> listeners = new ArrayList<>();

    public void addListener(NotificationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes and returns the stored children of the group, leaving its summary in place. Returns
     * null rather than an empty list when nothing matched, which add relies on to skip notifying.
     * add already holds the records lock, and the nested synchronized is reentrant.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private List<NotificationRecord> removeGroupRecords(String groupKey) {
        List<NotificationRecord> result = new ArrayList<>();

        synchronized (records) {
            Iterator<Map.Entry<String, NotificationRecord>> iterator = records.entrySet().iterator();
            while(iterator.hasNext()) {
                NotificationRecord r = iterator.next().getValue();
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

    /**
     * Returns the first stored summary whose group equals groupKey, or null. If several summaries
     * share one group, HashMap iteration order decides which one is returned.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private NotificationRecord findGroupSummary(String groupKey) {
        synchronized (records) {
            for(NotificationRecord r : records.values()) {
                if(TextUtils.equals(r.getNotification().getGroup(), groupKey)
                        && isGroupSummary(r))
                    return r;
            }
        }

        return null;
    }

    /**
     * Calls each listener in registration order. An exception from one listener is printed, and
     * the remaining listeners are still called.
     */
    private void notifyPosted(NotificationRecord record) {
        synchronized (listeners) {
            for (NotificationListener listener : listeners) {
                try {
                    listener.onNotificationPosted(record);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Hands the same collection to every listener, with the same per-listener exception handling
     * as notifyPosted.
     */
    private void notifyRemoved(Collection<NotificationRecord> records) {
        synchronized (listeners) {
            for (NotificationListener listener : listeners) {
                try {
                    listener.onNotificationsCleared(records);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A child is any notification that has a group and lacks FLAG_GROUP_SUMMARY. A notification
     * with no group is neither child nor summary, so add posts it with no filtering.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isGroupChild(NotificationRecord record) {
        Notification n = record.getNotification();
        return (n.getGroup() != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isGroupSummary(NotificationRecord record) {
        Notification n = record.getNotification();
        return (n.getGroup() != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    /**
     * Removes every record matching all three of package, id and tag. TextUtils.equals treats two
     * nulls as equal, so a null tag matches only records with a null tag. Listeners hear once with
     * all matches, or not at all if none matched.
     */
    public void cancel(String pkg, int id, String tag) {
        List<NotificationRecord> rets = new ArrayList<>();

        synchronized (records) {
            Iterator<Map.Entry<String, NotificationRecord>> iterator = records.entrySet().iterator();
            while(iterator.hasNext()) {
                NotificationRecord record = iterator.next().getValue();
                if(TextUtils.equals(record.getPackageName(), pkg) && record.getId() == id
                        && TextUtils.equals(record.getTag(), tag)) {
                    rets.add(record);
                    iterator.remove();
                }
            }
        }

        if(rets.size() > 0) {
            notifyRemoved(rets);
        }
    }

    public void add(NotificationRecord record) {
        List<NotificationRecord> groupRemoved = null;

        synchronized (records) {
            // The record is stored before any group check, so even a filtered child stays in the
            // map, where cancel or a later summary of its group can remove it.
            records.put(record.getKey(), record);

            if (isGroupSummary(record)) {
                // Delete all group children
                Notification n = record.getNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    groupRemoved = removeGroupRecords(n.getGroup());
                }
            } else {
                // Example: a summary in group "g" is already stored. A new child in "g" is put in
                // the map, findGroupSummary finds that summary, and the method returns without
                // notifying anyone.
                if (isGroupChild(record)) {
                    NotificationRecord p = findGroupSummary(record.getNotification().getGroup());
                    if (p != null) {
                        // Filter this notification
                        return;
                    }
                }
            }
        }

        // Clearing runs before posting, so listeners see the old children removed before the new
        // summary arrives.
        if (groupRemoved != null) {
            notifyRemoved(groupRemoved);
        }

        notifyPosted(record);
    }
}
