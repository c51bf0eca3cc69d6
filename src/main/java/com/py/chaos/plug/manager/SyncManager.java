/*
 * Forwards content and sync calls (periodic syncs, sync flags, status listeners, content
 * observers) to the content service reached through ManagerBase. Each method calls bindDaemon and
 * passes its arguments unchanged. A RemoteException is printed and replaced by a fallback: an
 * empty list, -1, false, null, or true for the master sync flag. Unlike the base class, a dead
 * binder triggers an immediate fetch instead of clearing the field, so bindDaemon normally finds a
 * service already in place.
 */
package com.py.chaos.plug.manager;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.py.chaos.host.ipc.ICContentService;
import com.py.chaos.os.StubIntents;

import java.util.ArrayList;
import java.util.List;

public class SyncManager extends ManagerBase<ICContentService> {
    public SyncManager() {
        super(StubIntents.CONTENT_SERVICE);
    }

    static SyncManager instance;

    public static SyncManager getInstance() {
        // Locking on the class means concurrent first calls share one instance and one
        // death-listener registration.
        synchronized (SyncManager.class) {
            if (instance == null) {
                instance = new SyncManager();
            }
            return instance;
        }
    }

    // Re-fetches the service right away instead of clearing it
    @Override
    public void onBinderDied() {
        // Uses the same monitor as bindDaemon, so bindDaemon never reads the field while it is
        // being replaced.
        synchronized (this) {
            fetchService();
        }
    }

    /**
     * pollFrequency and extras reach the service unchanged; no values are checked here.
     */
    public void addPeriodicSync2(Account account, String authority, Bundle extras, long pollFrequency) {
        try {	bindDaemon().addPeriodicSync(account, authority, extras, pollFrequency);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed registration is only printed, so the caller gets no sign that the observer was not
     * added.
     */
    public void addStatusChangeListener2(int mask, ISyncStatusObserver observer) {
        try {
            bindDaemon().addStatusChangeListener(mask, observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelRequest2(SyncRequest request) {
        try {
            bindDaemon().cancelRequest(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void cancelSync2(Account account, String authority) {
        try {
            bindDaemon().cancelSync(account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call yields a new empty list rather than null.
     */
    public List<SyncInfo> getCurrentSyncs2() {
        try {
            return bindDaemon().getCurrentSyncs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<SyncInfo>();
    }
    /**
     * -1 is the fallback when the call fails.
     */
    public int getIsSyncable2(Account account, String authority) {
        try {
            return bindDaemon().getIsSyncable(account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Defaults to true when the call fails, the opposite of the false fallbacks used by the
     * per-account getters below.
     */
    public boolean getMasterSyncAutomatically2() {
        try {
            return bindDaemon().getMasterSyncAutomatically();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return true;
    }
    public List<PeriodicSync> getPeriodicSyncs2(Account account, String authority) {
        try {
            return bindDaemon().getPeriodicSyncs(account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<PeriodicSync>();
    }
    /**
     * Returns null rather than an empty array when the call fails, so callers need a null check.
     */
    public String[] getSyncAdapterPackagesForAuthority2(String authority) {
        try {
            return bindDaemon().getSyncAdapterPackagesForAuthority(authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false on failure, which looks the same as sync being off.
     */
    public boolean getSyncAutomatically2(Account account, String authority) {
        try {
            return bindDaemon().getSyncAutomatically(account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isSyncActive2(Account account, String authority) {
        try {
            return bindDaemon().isSyncActive(account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean isSyncPending2(Account account, String authority) {
        try {
            return bindDaemon().isSyncPending(account, authority);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * flags and syncToNetwork pass through unchanged; a failed notification is only printed.
     */
    public void notifyChange2(Uri uri, IContentObserver observer, boolean syncToNetwork, int flags) {
        try {
            bindDaemon().notifyChange(uri, observer, syncToNetwork, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with unregisterContentObserver2, which takes the same observer object to detach it.
     */
    public void registerContentObserver2(Uri uri, boolean notifyForDescendants, IContentObserver observer) {
        try {
            bindDaemon().registerContentObserver(uri, notifyForDescendants, observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void removePeriodicSync2(Account account, String authority, Bundle extras) {
        try {
            bindDaemon().removePeriodicSync(account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void removeStatusChangeListener2(ISyncStatusObserver observer) {
        try {
            bindDaemon().removeStatusChangeListener(observer);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void requestSync2(Account account, String authority, Bundle extras) {
        try {
            bindDaemon().requestSync(account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void setIsSyncable2(Account account, String authority, int syncable) {

        try {
            bindDaemon().setIsSyncable(account, authority, syncable);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setMasterSyncAutomatically2(boolean sync) {
        try {
            bindDaemon().setMasterSyncAutomatically(sync);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setSyncAutomatically2(Account account, String authority, boolean sync) {
        try {
            bindDaemon().setSyncAutomatically(account, authority, sync);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * sync2 and cancelRequest2 take a whole SyncRequest, while requestSync2 and cancelSync2 take
     * the account and authority separately.
     */
    public void sync2(SyncRequest request) {
        try {
            bindDaemon().sync(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void unregisterContentObserver2(IContentObserver observer) {
        try {
            bindDaemon().unregisterContentObserver(observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
