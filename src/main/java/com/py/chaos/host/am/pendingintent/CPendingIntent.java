package com.py.chaos.host.am.pendingintent;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;

/**
 * 宿主记录的一个 PendingIntent（IIntentSender binder）的创建者包名和类型。
 */
public class CPendingIntent {

    public String creator;
    public int type;

    public CPendingIntent(String creator, int type) {
        this.creator = creator;
        this.type = type;
    }

    // wraps an IIntentSender binder back into a PendingIntent
    public static PendingIntent findPendingIntent(IBinder binder) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeStrongBinder(binder);
            parcel.setDataPosition(0);
            return PendingIntent.readPendingIntentOrNullFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
