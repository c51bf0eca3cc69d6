/*
 * Manages notifications that cloned packages post through the host. Each (package, id, tag) the
 * package uses is mapped to a StubNotification id and tag under which the real notification is
 * posted. Listener components are recorded per stub id, and cancels of untagged notifications with
 * such an id are held back. On Android 6 and later the mappings are mirrored into
 * NotificationGroupTracker; earlier they go into NotificationGroupRegistry. This class listens to
 * whichever one it uses and cancels the real post when that one reports removals. It also moves
 * notifications onto host channels for Android O and builds the proxy PendingIntents for clicks
 * and deletions.
 */
package com.py.chaos.host.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.host.ipc.ICNotificationManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.OriNotification;
import com.py.chaos.parcel.StubNotification;
import com.py.chaos.plug.stub.StubNotificationPendingActivity;
import com.py.chaos.util.PrefsUtils;
import com.py.chaos.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VNotificationManagerService extends ICNotificationManager.Stub implements NotificationCallback, NotificationListener {

    static VNotificationManagerService instance;

    public static VNotificationManagerService get() {
        if (instance == null) {
            synchronized (VNotificationManagerService.class) {
                instance = new VNotificationManagerService();
            }
        }
        return instance;
    }

    /**
     * Key: package, id and tag as the cloned package gave them. Value: the id and tag of the real
     * post. Access is guarded by synchronizing on this map. Lookups build a fresh key from the
     * same three values.
     */
    private Map<OriNotification, StubNotification> notifications = new HashMap<>();
    /**
     * Maps a stub id to the listener records made for it. Only ids whose first record had a
     * component get an entry. Guarded by its own monitor.
     */
    private SparseArray<ArrayList<ListenerRecord>> listenersById = new SparseArray<>();
    /**
     * Numbers untagged notifications: the first gets 1, then 2, and so on. Tagged notifications
     * keep the caller's id, because the rewritten tag already keeps them apart.
     */
    private int nextId;
    private NotificationManager notificationManager;
    /**
     * The constructor sets exactly one of legacyNotifier and modernNotifier, chosen by SDK level.
     * Every branch below checks the same level before using one of them.
     */
    private NotificationGroupRegistry legacyNotifier;
    private NotificationGroupTracker modernNotifier;
    /**
     * Created and registered the first time a proxy of type 1 or 4 is requested, then reused.
     */
    private NotificationProxyReceiver proxyReceiver;

    public VNotificationManagerService() {
        notificationManager = (NotificationManager) CRuntime.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (SdkChecks.isAndroid6OrLater()) {
            modernNotifier = NotificationGroupTracker.getInstance();
            modernNotifier.addListener(this);
        } else {
            legacyNotifier = NotificationGroupRegistry.getInstance();
            legacyNotifier.addListener(this);
        }
        // Runs on every construction, but does its work only once per stored preference value.
        fixOldNotification();
    }

    /**
     * Example: "a.b", "chat", 5 gives "a.b_chat_5". Equal tags from different packages or ids
     * therefore stay distinct on the host.
     */
    private static String convertTag(String packageName, String tag, int id) {
        return String.format("%s_%s_%d", packageName, tag, id);
    }

    /**
     * Returns a rebuilt copy bound to a host channel, or null. It returns null when there is no
     * channel id and the host targets an SDK below O, and also when the rebuild throws.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification fixNotificationImpl(String pkg, Notification notification) {
        Context context = CRuntime.hostContext;
        String sourceChannelId = notification.getChannelId();
        if (!TextUtils.isEmpty(sourceChannelId)) {
            try {
                // the channel that the clone's NotificationHook made: its package as the prefix
                String channelId = sourceChannelId;
                // Example: pkg "a.b" with channel "news" becomes "a.b_news". A channel already
                // named "a.b_news" is left as it is.
                if (!sourceChannelId.startsWith(pkg + "_")) {
                    channelId = StringUtils.concat(pkg, "_", sourceChannelId);
                }
                // The reflected recoverBuilder rebuilds a Builder from the existing notification
                // in the host context, and build() makes the copy that carries the new channel id.
                Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(context, notification);
                builder.setChannelId(channelId);
                return builder.build();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else {
            // Without a channel id, only a host targeting O or later needs one, so the shared
            // default channel is used.
            if (context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
                String channelId = "Chaos_Default_Channel";
                // An existing default channel is reused, and its settings are rewritten from the
                // current notification before createNotificationChannel. Android applies only some
                // changes to a channel that already exists.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(channelId, "Chaos" + " default channel", NotificationManager.IMPORTANCE_HIGH);
                }
                notificationChannel.setDescription("The default notification channel of the Clone app is used as the default channel when the channel ID of the NOTIFICATION is used as an empty channel.");
                // Lights are on if the notification asks for them by flag or by default. A color
                // is set only when ledARGB is nonzero.
                if ((notification.flags & android.app.Notification.FLAG_SHOW_LIGHTS) != 0 || (notification.defaults & android.app.Notification.DEFAULT_LIGHTS) != 0) {
                    notificationChannel.enableLights(true);
                    int ledARGB = notification.ledARGB;
                    if (ledARGB != 0) {
                        notificationChannel.setLightColor(ledARGB);
                    }
                } else {
                    notificationChannel.enableLights(false);
                }
                if (notification.vibrate != null || (notification.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0) {
                    notificationChannel.enableVibration(true);
                    long[] vibratePattern = notification.vibrate;
                    if (vibratePattern != null)
                        notificationChannel.setVibrationPattern(vibratePattern);
                } else {
                    notificationChannel.enableVibration(false);
                }
                // A sound, or the default-sound flag, raises the channel to high importance;
                // otherwise it is set to low, replacing the HIGH given at creation. A sound URI
                // goes through ComponentHelper.fixUri before it is set.
                if (notification.sound != null || (notification.defaults & android.app.Notification.DEFAULT_SOUND) != 0) {
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    Uri sound = notification.sound;
                    if (sound != null) {
                        sound = ComponentHelper.fixUri(sound);
                        notificationChannel.setSound(sound, notification.audioAttributes);
                    }
                } else {
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                Notification.Builder builder;
                builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(context, notification);
                builder.setChannelId(channelId);
                return builder.build();
            }
        }
        return null;
    }

    /**
     * On Android 8 and later, the first run (preference missing or 1) writes 0 before deleting. It
     * then deletes every host channel except the default one. Because the flag is written first, a
     * failure part-way is not retried on a later start.
     */
    private void fixOldNotification() {
        if (SdkChecks.isAndroid8OrLater()) {
            try {
                int clearOldNotification = PrefsUtils.getInt("CLEAR_OLD_NOTIFICATION", 1);
                if (1 == clearOldNotification) {
                    PrefsUtils.putInt("CLEAR_OLD_NOTIFICATION", 0);
                    NotificationManager notificationManager = (NotificationManager) CRuntime.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                    if (notificationChannels != null) {
                        for (NotificationChannel notificationChannel : notificationChannels) {
                            // Each failed delete is swallowed on its own, so the loop goes on to
                            // the remaining channels.
                            try {
                                String id = notificationChannel.getId();
                                if (!("Chaos_Default_Channel".equals(id))) {
                                    notificationManager.deleteNotificationChannel(id);
                                    Log.e("Notification_MService", "清理之前旧的ChannelId " + id);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stub so the caller can cancel the real post under the stub id and tag. It
     * returns null when no mapping exists, and also when the mapping is kept because listeners
     * hold the id.
     */
    public StubNotification cancel(String packageName, int id, String tag) {
        StubNotification stub;
        OriNotification key = new OriNotification(packageName, id, tag);
        synchronized (notifications) {
            stub = notifications.get(key);
        }
        if (stub != null) {
            boolean hasListeners = false;
            // Only untagged notifications are checked against listener ids. A tagged one is
            // removed even if its id appears in listenersById.
            if (tag == null) {
                synchronized (listenersById) {
                    int pos = listenersById.indexOfKey(stub.id);
                    if (pos >= 0) {
                        hasListeners = true;
                    }
                }
            }
            if (hasListeners) {
                // notification cancel 通过cancel移除  因为还有别的监听器在等着  不能移除
                return null;
            } else {
                synchronized (notifications) {
                    notifications.remove(key);
                }
                if (SdkChecks.isAndroid6OrLater()) {
                    // Before Android 6 the registry gets the caller's id and tag, and from Android
                    // 6 the tracker gets the stub's. Each matches what createStubNotification
                    // handed that notifier, so the cancel finds its record.
                    modernNotifier.cancel(packageName, stub.id, stub.tag);
                } else {
                    legacyNotifier.cancel(packageName, id, tag);
                }
            }
        }
        return stub;
    }

    @Override
    public void cancelAllNotifications(String packageName) {
        // Every stub id that has listener records is collected first, and the listener lock is
        // released before the map lock is taken.
        Set<Integer> ignores = new HashSet<>(); // 需要忽略的
        synchronized (listenersById) {
            for (int i = 0; i < listenersById.size(); i++) {
                ignores.add(listenersById.keyAt(i));
            }
        }
        synchronized (notifications) {
            for (Iterator<Map.Entry<OriNotification, StubNotification>> it = notifications.entrySet().iterator();
                 it.hasNext();
            ) {
                Map.Entry<OriNotification, StubNotification> next = it.next();
                OriNotification key = next.getKey();
                StubNotification value = next.getValue();
                if (TextUtils.equals(packageName, key.packageName)) {
                    if (!ignores.contains(value.id)) {
                        // Iterator.remove keeps the iteration valid while entries of the package
                        // are dropped. Entries whose stub id is in ignores stay.
                        it.remove();
                        if (SdkChecks.isAndroid6OrLater()) {
                            // From Android 6 the real post is also cancelled here, by stub tag and
                            // id; before that only the registry is told.
                            notificationManager.cancel(value.tag, value.id);
                            modernNotifier.cancel(packageName, value.id, value.tag);
                        } else {
                            legacyNotifier.cancel(packageName, key.id, key.tag);
                        }
                    }
                }
            }
        }
    }


    @Override
    public StubNotification cancelNotificationWithTag(String packageName, int id, String tag) {
        StubNotification stub;
        OriNotification key = new OriNotification(packageName, id, tag);
        synchronized (notifications) {
            stub = notifications.get(key);
        }
        if (stub != null) {
            synchronized (notifications) {
                notifications.remove(key);
            }
            if (SdkChecks.isAndroid6OrLater()) {
                modernNotifier.cancel(packageName, stub.id, stub.tag);
            } else {
                legacyNotifier.cancel(packageName, id, tag);
            }
        }
        return stub;
    }

    /**
     * Returns null when the notification is still held by a listener.
     */
    public StubNotification cancelNotificationWithTagAutoCancel(String packageName, int id, String tag) {
        StubNotification stub;
        OriNotification key = new OriNotification(packageName, id, tag);
        synchronized (notifications) {
            stub = notifications.get(key);
        }
        if (stub != null) {
            boolean hasListeners = false;
            if (tag == null) {
                synchronized (listenersById) {
                    int pos = listenersById.indexOfKey(stub.id);
                    if (pos >= 0) {
                        hasListeners = true;
                    }
                }
            }
            // When listeners hold the id, only the real post is cancelled. Android's cancel(int)
            // uses a null tag. The mapping stays and the caller gets null.
            if (hasListeners) {
                // notification cancel 通过cancel移除  因为还有别的监听器在等着  不能移除
                notificationManager.cancel(stub.id);
                stub = null;
            } else {
                boolean clear = false;
                if (SdkChecks.isAndroid6OrLater()) {
                    // The tracker's answer decides whether the mapping is dropped. Before Android
                    // 6, clear stays false, so the mapping is kept after the registry cancel. In
                    // both cases the stub is returned.
                    clear = modernNotifier.autoCancel(packageName, stub.id, stub.tag);
                } else {
                    legacyNotifier.cancel(packageName, id, tag);
                }
                if (clear) {
                    synchronized (notifications) {
                        notifications.remove(key);
                    }
                }
            }
        }
        return stub;
    }

    @Override
    public PendingIntent createNotificationProxyIntent(String pkg, int id, String tag, String position, int type, PendingIntent pendingIntent) {
        // Types 1 and 4 use the broadcast proxy. Every other type gets its PendingIntent from
        // StubNotificationPendingActivity.
        if (type == 1 || type == 4) {
            if (proxyReceiver == null) {
                proxyReceiver = new NotificationProxyReceiver();
                proxyReceiver.register(getContext());
            }
            return NotificationProxyReceiver.createProxyIntent(getContext(), pkg, id, tag, position, pendingIntent);
        } else {
            return StubNotificationPendingActivity.buildPendingIntent(getContext(), pkg, id, tag, position, pendingIntent);
        }
    }

    @Override
    public StubNotification createStubNotification(String packageName, int id, String tag, Notification notification, ComponentName name, IBinder listenerToken) {
        String stubTag = tag;
        StubNotification stub;
        OriNotification oriNotification = new OriNotification(packageName, id, tag);
        synchronized (notifications) {
            stub = notifications.get(oriNotification);
            if (stub == null) {
                int stubId;
                if (tag == null) {
                    stubId = ++nextId;
                } else {
                    stubTag = convertTag(packageName, tag, id);
                    stubId = id;
                }
                stub = new StubNotification(stubId, stubTag);
                notifications.put(oriNotification, stub);
            }
        }
        // With a null notification, only the mapping is created or found.
        if (notification != null) {
            synchronized (listenersById) {
                ArrayList<ListenerRecord> listeners = listenersById.get(stub.id);
                // A listener list is started only when a component is given. Later calls for the
                // same id append a record even when name is null.
                if (listeners == null && name != null) {
                    listeners = new ArrayList<>();
                    listenersById.put(stub.id, listeners);
                }
                if (listeners != null) {
                    listeners.add(new ListenerRecord(name, listenerToken));
                }
            }

            // A notification backed by a listener is made ongoing and foreground, and its
            // auto-cancel flag is cleared.
            if (name != null) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }
            try {
                // From Android 6 this runs after the block above, so the foreground flag never
                // survives and every notification becomes ongoing. Before Android 6, only
                // listener-backed notifications reach the registry.
                if (SdkChecks.isAndroid6OrLater()) {
                    notification.flags &= ~Notification.FLAG_FOREGROUND_SERVICE;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                } else if (name != null) {
                    NotificationRecord notificationRecord = new NotificationRecord(this, getContext(), packageName, id, tag, notification);
                    legacyNotifier.add(notificationRecord);
                }

                if (SdkChecks.isAndroid6OrLater()) {
                    // The tracker record carries the stub id and tag, the same values the cancel
                    // paths pass on Android 6 and later.
                    CNotificationAfterM afterM = new CNotificationAfterM(getContext(), packageName, stub.id, stub.tag, notification);
                    modernNotifier.add(afterM);
                }
            } catch (Exception e) {
                // A failure while adding to a notifier is printed, and the stub is still returned.
                e.printStackTrace();
            }
        }
        return stub;
    }

    @Override
    public Notification fixNotification(String pkg, Notification notification) {
        if (notification == null) {
            return null;
        }
        return fixNotificationImpl(pkg, notification);
    }

    public Context getContext() {
        return CRuntime.hostContext;
    }

    @Override
    public OriNotification getOriNotification(int vid, String vtag, String pkg) {
        for (Map.Entry<OriNotification, StubNotification> entry : notifications.entrySet()) {
            StubNotification stub = entry.getValue();
            if (stub.id == vid && TextUtils.equals(stub.tag, vtag)) {
                OriNotification originalNotification = entry.getKey();
                if (TextUtils.equals(originalNotification.packageName, pkg)) {
                    return new OriNotification(originalNotification.packageName, originalNotification.id, originalNotification.tag);
                }
            }
        }
        return null;
    }

    @Override
    public boolean isChannelGroupExist(String channelGroupId) {
        // A null or empty group id counts as absent. Otherwise the id is compared with each of the
        // host's channel groups.
        if (!TextUtils.isEmpty(channelGroupId)) {
            List<NotificationChannelGroup> notificationChannelGroups = notificationManager.getNotificationChannelGroups();
            if (notificationChannelGroups != null) {
                for (NotificationChannelGroup notificationChannelGroup : notificationChannelGroups) {
                    String groupId = notificationChannelGroup.getId();
                    if (TextUtils.equals(channelGroupId, groupId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void removeNotification(ComponentName name) {
        synchronized (listenersById) {
            for (int i = 0; i < listenersById.size(); i++) {
                for (ListenerRecord listener : listenersById.valueAt(i)) {
                    if (listener.component != null && listener.component.equals(name)) {
                        int id = listenersById.keyAt(i);
                        synchronized (notifications) {
                            Iterator<Map.Entry<OriNotification, StubNotification>> it = notifications.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<OriNotification, StubNotification> entry = it.next();
                                StubNotification stub = entry.getValue();
                                if (stub.id == id) {
                                    OriNotification originalNotification = entry.getKey();
                                    if (SdkChecks.isAndroid6OrLater()) {
                                        // The cancel uses the component's package rather than the
                                        // package stored in the key.
                                        modernNotifier.cancel(name.getPackageName(), stub.id, stub.tag);
                                    } else {
                                        legacyNotifier.cancel(name.getPackageName(), originalNotification.id, originalNotification.tag);
                                    }
                                    notifications.remove(originalNotification);
                                    // Removes the whole listener list for that id, including
                                    // records of other components. Returning right away keeps the
                                    // loops from going on over the changed collections.
                                    listenersById.removeAt(i);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getNotificationIconOverride(String pkg) {
        // Always 0, for every package.
        return 0;
    }

    @Override
    public void onNotificationAdded(CNotificationAfterM notification) {
        // the clone posts it under the stub's id and tag
    }

    @Override
    public void onNotificationsRemoved(List<CNotificationAfterM> removed) {
        for (CNotificationAfterM r : removed) {
            // only the device's copy goes: the record stays until the clone cancels it, so its cancel maps to this id
            notificationManager.cancel(r.getTag(), r.getId());
        }
    }

    @Override
    public void onNotificationPosted(NotificationRecord notification) {
        // the clone posts it under the stub's id and tag
    }

    @Override
    public void onNotificationsCleared(Collection<NotificationRecord> removed) {
        // Pre-Android-6 records hold the caller's package, id and tag, so the map key is rebuilt
        // from them. The mapping is dropped and the real post is cancelled by the stub's tag and
        // id. Records with no mapping are skipped.
        for (NotificationRecord r : removed) {
            StubNotification stub;
            synchronized (notifications) {
                stub = notifications.remove(new OriNotification(r.getPackageName(), r.getId(), r.getTag()));
            }
            if (stub != null) {
                notificationManager.cancel(stub.tag, stub.id);
            }
        }
    }

}
