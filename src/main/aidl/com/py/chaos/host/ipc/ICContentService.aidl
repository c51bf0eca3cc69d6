package com.py.chaos.host.ipc;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;

interface ICContentService {
    void addPeriodicSync(in Account account, String authority, in Bundle extras, long pollFrequency);
    void addStatusChangeListener(int mask, ISyncStatusObserver observer);
    void cancelRequest(in SyncRequest request);
    void cancelSync(in Account account, String authority);
    List<SyncInfo> getCurrentSyncs();
    int getIsSyncable(in Account account, String authority);
    boolean getMasterSyncAutomatically();
    List<PeriodicSync> getPeriodicSyncs(in Account account, String authority);
    String[] getSyncAdapterPackagesForAuthority(String authority);
    boolean getSyncAutomatically(in Account account, String authority);
    boolean isSyncActive(in Account account, String authority);
    boolean isSyncPending(in Account account, String authority);
    void notifyChange(in Uri uri, IContentObserver observer, boolean syncToNetwork, int flags);
    void registerContentObserver(in Uri uri, boolean notifyForDescendants, IContentObserver observer);
    void removePeriodicSync(in Account account, String authority, in Bundle extras);
    void removeStatusChangeListener(ISyncStatusObserver observer);
    void requestSync(in Account account, String authority, in Bundle extras);
    void setIsSyncable(in Account account, String authority, int syncable);
    void setMasterSyncAutomatically(boolean sync);
    void setSyncAutomatically(in Account account, String authority, boolean sync);
    void sync(in SyncRequest request);
    void unregisterContentObserver(IContentObserver observer);
}
