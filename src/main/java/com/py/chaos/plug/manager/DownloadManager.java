/*
 * Forwards download requests and queries to the download service reached through ManagerBase; any
 * RemoteException is printed and replaced by -1 or null.
 */
package com.py.chaos.plug.manager;

import android.os.IBinder;
import android.os.RemoteException;

import com.py.chaos.host.ipc.ICDownloadManager;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CDownloadRequest;

import java.util.ArrayList;

public class DownloadManager extends ManagerBase<ICDownloadManager> {
    public DownloadManager() {
        super(StubIntents.DOWNLOAD_SERVICE);
    }

    /**
     * Created on the first getInstance call.
     */
    static DownloadManager  instance;

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }


    public void enqueue2(CDownloadRequest request) {
        try {
            bindDaemon().enqueue(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 signals a failed remote call; requests is handed to the service unchanged.
     */
    public int getDownloadConfig2(int id, ArrayList<CDownloadRequest> requests) {
        try {
           return bindDaemon().getDownloadConfig(id, requests);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null when the remote call fails.
     */
    public IBinder getWrappedProvider2(IBinder provider) {
        try {
            return bindDaemon().getWrappedProvider(provider);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
