package com.py.chaos.host.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Pair;

import com.py.chaos.host.ipc.ICContentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The clones' content observers and sync settings, kept in memory by the host. */
public class CContentService extends ICContentService.Stub {

    static CContentService instance;

    public static CContentService get() {
        synchronized (CContentService.class) {
            if (instance == null) {
                instance = new CContentService();
            }
            return instance;
        }
    }

    private static class Observer {
        final Uri uri;
        final boolean notifyForDescendants;
        final IContentObserver observer;

        Observer(Uri uri, boolean notifyForDescendants, IContentObserver observer) {
            this.uri = uri;
            this.notifyForDescendants = notifyForDescendants;
            this.observer = observer;
        }
    }

    private static class Settings {
        int syncable = -1;
        boolean syncAutomatically;
        final List<PeriodicSync> periodicSyncs = new ArrayList<>();
    }

    private final List<Observer> observers = new ArrayList<>();
    private final Map<Pair<Account, String>, Settings> settings = new HashMap<>();
    private final List<Pair<Account, String>> pending = new ArrayList<>();
    private final RemoteCallbackList<ISyncStatusObserver> statusListeners = new RemoteCallbackList<>();
    private boolean masterSyncAutomatically = true;

    private Settings settings(Account account, String authority) {
        Pair<Account, String> key = Pair.create(account, authority);
        Settings s = settings.get(key);
        if (s == null) {
            s = new Settings();
            settings.put(key, s);
        }
        return s;
    }

    private void reportStatusChange(int which) {
        synchronized (statusListeners) {
            int n = statusListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                if (((Integer) statusListeners.getBroadcastCookie(i) & which) != 0) {
                    try {
                        statusListeners.getBroadcastItem(i).onStatusChanged(which);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            statusListeners.finishBroadcast();
        }
    }

    /** one of the uris lies at or under the other; under the observer's uri only if it asked for descendants */
    private static boolean matches(Observer o, Uri uri) {
        if (o.uri.getAuthority() == null ? uri.getAuthority() != null : !o.uri.getAuthority().equals(uri.getAuthority())) {
            return false;
        }
        List<String> observed = o.uri.getPathSegments();
        List<String> changed = uri.getPathSegments();
        int common = Math.min(observed.size(), changed.size());
        if (!observed.subList(0, common).equals(changed.subList(0, common))) {
            return false;
        }
        return changed.size() <= observed.size() || o.notifyForDescendants;
    }

    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer) {
        if (uri == null || observer == null) {
            return;
        }
        synchronized (observers) {
            observers.add(new Observer(uri, notifyForDescendants, observer));
        }
    }

    @Override
    public void unregisterContentObserver(IContentObserver observer) {
        synchronized (observers) {
            Iterator<Observer> it = observers.iterator();
            while (it.hasNext()) {
                if (it.next().observer.asBinder() == observer.asBinder()) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void notifyChange(Uri uri, IContentObserver observer, boolean syncToNetwork, int flags) {
        if (uri == null) {
            return;
        }
        List<Observer> targets = new ArrayList<>();
        synchronized (observers) {
            for (Observer o : observers) {
                if ((observer == null || o.observer.asBinder() != observer.asBinder()) && matches(o, uri)) {
                    targets.add(o);
                }
            }
        }
        for (Observer o : targets) {
            try {
                o.observer.onChange(false, uri, 0);
            } catch (RemoteException e) {
                unregisterContentObserver(o.observer);
            }
        }
    }

    @Override
    public synchronized int getIsSyncable(Account account, String authority) {
        Settings s = settings.get(Pair.create(account, authority));
        return s == null ? -1 : s.syncable;
    }

    @Override
    public void setIsSyncable(Account account, String authority, int syncable) {
        synchronized (this) {
            settings(account, authority).syncable = syncable;
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public synchronized boolean getSyncAutomatically(Account account, String authority) {
        Settings s = settings.get(Pair.create(account, authority));
        return s != null && s.syncAutomatically;
    }

    @Override
    public void setSyncAutomatically(Account account, String authority, boolean sync) {
        synchronized (this) {
            settings(account, authority).syncAutomatically = sync;
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public synchronized boolean getMasterSyncAutomatically() {
        return masterSyncAutomatically;
    }

    @Override
    public void setMasterSyncAutomatically(boolean sync) {
        synchronized (this) {
            masterSyncAutomatically = sync;
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public void addPeriodicSync(Account account, String authority, Bundle extras, long pollFrequency) {
        synchronized (this) {
            if (extras == null) {
                extras = new Bundle();
            }
            List<PeriodicSync> periodicSyncs = settings(account, authority).periodicSyncs;
            Iterator<PeriodicSync> it = periodicSyncs.iterator();
            while (it.hasNext()) {
                if (PeriodicSync.syncExtrasEquals(it.next().extras, extras)) {
                    it.remove();
                }
            }
            periodicSyncs.add(new PeriodicSync(account, authority, extras, pollFrequency));
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public void removePeriodicSync(Account account, String authority, Bundle extras) {
        synchronized (this) {
            Settings s = settings.get(Pair.create(account, authority));
            if (s == null) {
                return;
            }
            Iterator<PeriodicSync> it = s.periodicSyncs.iterator();
            while (it.hasNext()) {
                if (PeriodicSync.syncExtrasEquals(it.next().extras, extras == null ? new Bundle() : extras)) {
                    it.remove();
                }
            }
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public synchronized List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
        Settings s = settings.get(Pair.create(account, authority));
        return s == null ? new ArrayList<PeriodicSync>() : new ArrayList<>(s.periodicSyncs);
    }

    @Override
    public void addStatusChangeListener(int mask, ISyncStatusObserver observer) {
        if (observer != null) {
            statusListeners.register(observer, mask);
        }
    }

    @Override
    public void removeStatusChangeListener(ISyncStatusObserver observer) {
        if (observer != null) {
            statusListeners.unregister(observer);
        }
    }

    @Override
    public void requestSync(Account account, String authority, Bundle extras) {
        synchronized (this) {
            Pair<Account, String> key = Pair.create(account, authority);
            if (!pending.contains(key)) {
                pending.add(key);
            }
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void sync(SyncRequest request) {
        Account account = ref.android.content.SyncRequest.mAccountToSync.get(request);
        String authority = ref.android.content.SyncRequest.mAuthority.get(request);
        Bundle extras = ref.android.content.SyncRequest.mExtras.get(request);
        if (ref.android.content.SyncRequest.mIsPeriodic.get(request)) {
            addPeriodicSync(account, authority, extras, ref.android.content.SyncRequest.mSyncRunTimeSecs.get(request));
        } else {
            requestSync(account, authority, extras);
        }
    }

    @Override
    public void cancelSync(Account account, String authority) {
        synchronized (this) {
            Iterator<Pair<Account, String>> it = pending.iterator();
            while (it.hasNext()) {
                Pair<Account, String> p = it.next();
                if ((account == null || account.equals(p.first)) && (authority == null || authority.equals(p.second))) {
                    it.remove();
                }
            }
        }
        reportStatusChange(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void cancelRequest(SyncRequest request) {
        Account account = ref.android.content.SyncRequest.mAccountToSync.get(request);
        String authority = ref.android.content.SyncRequest.mAuthority.get(request);
        if (ref.android.content.SyncRequest.mIsPeriodic.get(request)) {
            removePeriodicSync(account, authority, ref.android.content.SyncRequest.mExtras.get(request));
        } else {
            cancelSync(account, authority);
        }
    }

    @Override
    public synchronized boolean isSyncPending(Account account, String authority) {
        return pending.contains(Pair.create(account, authority));
    }

    /** no sync adapter is run by the host, so no sync is ever active */
    @Override
    public boolean isSyncActive(Account account, String authority) {
        return false;
    }

    @Override
    public List<SyncInfo> getCurrentSyncs() {
        return new ArrayList<>();
    }

    /** the authority of a sync adapter is in its xml, which the package manager does not read */
    @Override
    public String[] getSyncAdapterPackagesForAuthority(String authority) {
        return new String[0];
    }
}
