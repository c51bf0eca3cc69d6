/*
 * Holds one notification for the pre-Android-6 path: package, id, tag and the Notification, with a
 * package|id|tag key. Records sort newest first by the notification's when. The service builds
 * these only when a listener component is given, using the caller's own id and tag, and adds them
 * to the group registry.
 */
package com.py.chaos.host.notification;

import android.app.Notification;
import android.content.Context;

public class NotificationRecord implements
        Comparable<NotificationRecord> {

    private Notification notification;
    private String packageName;
    private int id;
    private String key;
    private String tag;

    /**
     * The service and context arguments are not stored.
     */
    public NotificationRecord(VNotificationManagerService service, Context context, String packageName, int id, String tag, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
        this.key = buildKey();
    }

    private String buildKey() {
        return String.format("%s|%d|%s", packageName, id, tag);
    }

    @Override
    public int compareTo(NotificationRecord another) {
        // The comparison is reversed so that a larger when sorts first. Example: this.when = 200,
        // another.when = 100. 100 > 200 is false and the values differ, so it returns -1 and this
        // record comes first.
        if (another.getNotification().when > getNotification().when) {
            return 1;
        } else if (another.getNotification().when == getNotification().when) {
            return 0;
        } else {
            return -1;
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public String getKey() {
        return this.key;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getPackageName() {
        return packageName;
    }
}
