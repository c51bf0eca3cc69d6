package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download enqueued by a plugin through the host's download manager; kept by
 * CDownloadManagerService (also persisted to a file through writeToParcel / the Parcel constructor).
 */
public class CDownloadRequest implements Parcelable {

    /** Id of the download in the system DownloadManager. */
    public long downloadId;

    public CDownloadRequest(long downloadId) {
        this.downloadId = downloadId;
    }

    public CDownloadRequest(Parcel in) {
        downloadId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CDownloadRequest> CREATOR = new Creator<CDownloadRequest>() {
        @Override
        public CDownloadRequest createFromParcel(Parcel source) {
            return new CDownloadRequest(source);
        }

        @Override
        public CDownloadRequest[] newArray(int size) {
            return new CDownloadRequest[size];
        }
    };
}
