/*
 * Keeps a saved list of download requests for the host and serves it over binder. The constructor
 * loads the list from the account downloads file, then drops any request whose id the system
 * download provider no longer holds. enqueue appends a request and raises configVersion, so
 * callers of getDownloadConfig can tell when their copy is out of date. Saves are batched through
 * a main-looper handler that writes the whole list after a five-second delay. All access to
 * requests is synchronized on that list, and file writes also hold it.
 */
package com.py.chaos.host.download;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.py.chaos.host.ipc.ICDownloadManager;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CDownloadRequest;
import com.py.chaos.util.FileRedirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CDownloadManagerService extends ICDownloadManager.Stub {
    /**
     * Created lazily by get(), which guards creation with the class lock.
     */
    static CDownloadManagerService instance;

    private final List<CDownloadRequest> requests = new ArrayList<>();
    private List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Starts at 1 and rises by one on each enqueue, under the requests lock; getDownloadConfig
     * compares a caller's version against it.
     */
    private volatile int configVersion = 1;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only message this handler acts on, and it runs writeToFile on the
            // main thread.
            if (msg.what == 1) {
                writeToFile();
            }
        }
    };

    public CDownloadManagerService() {
        // The order matters: the saved list must be loaded before it can be checked against the
        // provider's ids.
        readFromFile();
        initByRealDownloads();
    }

    public static CDownloadManagerService get() {
        synchronized (CDownloadManagerService.class) {
            if (instance == null) {
                instance = new CDownloadManagerService();
            }
            return instance;
        }
    }

    @Override
    public IBinder getWrappedProvider(IBinder provider) {
        return new WrappedBinder(provider);
    }

    @Override
    public Intent interceptDownloadComplete(Intent intent, ComponentName receiver) {
        // Broadcasts other than download-complete are passed through unchanged.
        if (!TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            return intent;
        }
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // A missing id extra reads as -1 and is also passed through.
        if (downloadId <= -1) {
            return intent;
        }

        // An id found among the recorded requests keeps the intent; for any other id the method
        // returns null.
        synchronized (requests) {
            for (CDownloadRequest request : requests) {
                if (request.downloadId == downloadId) {
                    return intent;
                }
            }
        }
        receiver.getClassName();
        return null;
    }

    public void removeDownloadListener(DownloadListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    public void addDownloadListener(DownloadListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                // Duplicates are ignored, so each listener is notified at most once per
                // completion.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void notifyDownloadComplete(long downloadId) {
        // Callbacks run on the caller's thread while the listeners lock is held.
        synchronized (listeners) {
            for (DownloadListener listener : listeners) {
                listener.onDownloadComplete(downloadId);
            }
        }
    }

    @Override
    public void onMobileAppDownloadAutoCancel(String appId) {
    }

    @Override
    public void enqueue(CDownloadRequest request) {
        synchronized (requests) {
            // The version bump and the add share one lock, so getDownloadConfig never returns a
            // new version with the old list.
            configVersion ++;
            requests.add(request);
        }
        asyncWriteToFile(false);
    }

    @Override
    public int getDownloadConfig(int currVersion, List<CDownloadRequest> requestList) {
        synchronized (requests) {
            // Example: with the service at version 3, a caller passing 2 gets every request and 3
            // back, while a caller passing 3 gets no entries and 3. Entries are appended, and the
            // list is not cleared first.
            if (configVersion > currVersion && requestList != null) {
                requestList.addAll(requests);
            }
            return configVersion;
        }
    }

    private void asyncWriteToFile(boolean force) {
        // Removing any pending save restarts the delay, so a burst of enqueues within five seconds
        // produces one write; force sends it with no delay.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, (!force) ? 5000 : 0);
    }

    private void readFromFile() {
        requests.clear();
        File file = AccountFiles.getDownloadsFile();
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The whole file is read into one buffer; a short read skips parsing and leaves the
            // list empty.
            byte[] buffer = new byte[(int) file.length()];
            if (inputStream.read(buffer) == buffer.length) {
                parcel.unmarshall(buffer, 0, buffer.length);
                parcel.setDataPosition(0);
                // The leading int is the format revision written by writeToFile; a count follows,
                // then that many requests.
                int revision = parcel.readInt();
                // Files written in an older format are rewritten right away
                boolean writeNow = false;
                if (revision < 1) {
                    writeNow = true;
                }
                synchronized (requests) {
                    int count = parcel.readInt();
                    for (int i = 0; i < count; i++) {
                        CDownloadRequest request = new CDownloadRequest(parcel);
                        requests.add(request);
                    }
                    if (writeNow) {
                        writeToFile();
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged; requests added before the failure stay in the list.
            e.printStackTrace();
        } finally {
            parcel.recycle();
            FileRedirector.closeQuietly(inputStream);
        }
    }

    private void initByRealDownloads() {
        ContentResolver resolver = CRuntime.hostContext.getContentResolver();
        // Asks the system download provider for the row ids it still holds.
        Uri uri = Uri.parse("content://downloads/my_downloads");
        Cursor cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
        if (cursor == null) {
            return;
        }
        // A saved request whose id the provider no longer reports is removed, and the shorter list
        // is scheduled for saving.
        if (cursor.getCount() > 0) {
            HashSet<Long> ids = new HashSet<>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            boolean needSave = false;
            synchronized (requests) {
                Iterator<CDownloadRequest> iterator = requests.iterator();
                while (iterator.hasNext()) {
                    CDownloadRequest next = iterator.next();
                    if (!ids.contains(next.downloadId)) {
                        iterator.remove();
                        needSave = true;
                    }
                }
            }
            if (needSave) {
                asyncWriteToFile(false);
            }
        } else {
            int count = requests.size();
            synchronized (requests) {
                requests.clear();
            }
            if (count > 0) {
                asyncWriteToFile(false);
            }
        }
        cursor.close();
    }

    /**
     * Replaces the file with revision 1, the count, then each request in list order, the layout
     * readFromFile expects. Holding the requests lock for the whole write keeps enqueue from
     * changing the list during a save.
     */
    public void writeToFile() {
        synchronized (requests) {
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(1);
            parcel.writeInt(requests.size());
            for (int i = 0; i < requests.size(); i++) {
                CDownloadRequest request = requests.get(i);
                request.writeToParcel(parcel, 0);
            }
            byte[] buffer = parcel.marshall();
            parcel.recycle();
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(AccountFiles.getDownloadsFile());
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileRedirector.closeQuietly(outputStream);
            }
        }
    }

    public interface DownloadListener {
        void onDownloadComplete(long downloadId);
    }

    // Forwards every call to the wrapped binder under the host's own identity
    private static class WrappedBinder extends Binder {
        private IBinder remote;

        public WrappedBinder(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public String getInterfaceDescriptor() {
            // The saved token is restored in finally, so the identity change never outlasts this
            // call; a RemoteException gives a null descriptor.
            long origId = Binder.clearCallingIdentity();
            try {
                return remote.getInterfaceDescriptor();
            } catch (RemoteException e) {
                return null;
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long origId = Binder.clearCallingIdentity();
            try {
                // code, data, reply and flags are passed on unchanged, so the wrapped binder
                // parses the original transaction itself.
                return remote.transact(code, data, reply, flags);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }
    }
}
