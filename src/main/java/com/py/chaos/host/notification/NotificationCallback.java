/*
 * Reports CNotificationAfterM records as they are added to or removed from a tracked set.
 */
package com.py.chaos.host.notification;

import java.util.List;

public interface NotificationCallback {

    void onNotificationAdded(CNotificationAfterM notification);

    void onNotificationsRemoved(List<CNotificationAfterM> notifications);
}
