package com.py.chaos.host.notification;

import java.util.Collection;

public interface NotificationListener {

    void onNotificationRemoved(NotificationRecord notification);

    void onNotificationsCleared(Collection<NotificationRecord> readNotifications);
}
