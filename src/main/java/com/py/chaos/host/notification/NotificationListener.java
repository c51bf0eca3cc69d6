/*
 * Reports NotificationRecord entries as they are posted or cleared, the same way
 * NotificationCallback does.
 */
package com.py.chaos.host.notification;

import java.util.Collection;

public interface NotificationListener {

    void onNotificationPosted(NotificationRecord notification);

    void onNotificationsCleared(Collection<NotificationRecord> notifications);
}
