package com.py.chaos.host.pm;

import android.content.BroadcastReceiver;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A receiver's PendingResult, handed to the host by its token; the result stays in the process that made it.
 */
public class CPendingResultInfo implements Parcelable {

    private static final Map<IBinder, BroadcastReceiver.PendingResult> RESULTS = new HashMap<>();

    public IBinder token;

    public CPendingResultInfo(BroadcastReceiver.PendingResult result) {
        token = new Binder();
        synchronized (RESULTS) {
            RESULTS.put(token, result);
        }
    }

    protected CPendingResultInfo(Parcel in) {
        token = in.readStrongBinder();
    }

    /** the result, handed out once: it is to be finished */
    public BroadcastReceiver.PendingResult getPendingResult() {
        synchronized (RESULTS) {
            return RESULTS.remove(token);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(token);
    }

    public static final Creator<CPendingResultInfo> CREATOR = new Creator<CPendingResultInfo>() {
        @Override
        public CPendingResultInfo createFromParcel(Parcel in) {
            return new CPendingResultInfo(in);
        }

        @Override
        public CPendingResultInfo[] newArray(int size) {
            return new CPendingResultInfo[size];
        }
    };
}
