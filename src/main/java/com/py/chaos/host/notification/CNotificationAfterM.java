/*
 * Holds one notification posted for a package, along with the id and tag it is known by and the
 * time the record was built. It can cross Binder as a Parcelable. The key joins package, id and
 * tag, so records with the same three values share a key. On Android 6 and later the service
 * builds these with the stub id and stub tag and hands them to its group tracker.
 */
package com.py.chaos.host.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CNotificationAfterM implements Parcelable {

    public static final Parcelable.Creator<CNotificationAfterM> CREATOR = new Parcelable.Creator<CNotificationAfterM>() {
        @Override
        public CNotificationAfterM createFromParcel(Parcel source) {
            return new CNotificationAfterM(source);
        }

        @Override
        public CNotificationAfterM[] newArray(int size) {
            return new CNotificationAfterM[size];
        }
    };
    private int id;
    private String tag;
    private Notification notification;
    private String key;
    private String packageName;
    private long postTime = 0;

    /**
     * The context argument is not stored. postTime is the wall-clock time at construction, in
     * milliseconds.
     */
    public CNotificationAfterM(Context context, String packageName, int id, String tag, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
        this.key = buildKey();
        this.postTime = System.currentTimeMillis();
    }

    /**
     * Example: package "a.b", id 7, tag null gives "a.b|7|null", because String.format prints a
     * null argument as "null".
     */
    private String buildKey() {
        return String.format("%s|%d|%s", packageName, id, tag);
    }

    public Notification getNotification() {
        return notification;
    }

    public String getKey() {
        return this.key;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * @return whether the notification carries the auto-cancel flag.
     */
    public boolean isDismissible() {
        // Throws NullPointerException if the record holds no Notification.
        return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is package, id, tag, notification, key, postTime, which differs from
        // CLockScreenStatusBarNotification. The Parcel constructor below must read in exactly this
        // order.
        dest.writeString(this.packageName);
        dest.writeInt(this.id);
        dest.writeString(this.tag);
        dest.writeParcelable(this.notification, flags);
        dest.writeString(this.key);
        dest.writeLong(this.postTime);
    }

    protected CNotificationAfterM(Parcel in) {
        this.packageName = in.readString();
        this.id = in.readInt();
        this.tag = in.readString();
        this.notification = in.readParcelable(Notification.class.getClassLoader());
        this.key = in.readString();
        this.postTime = in.readLong();
    }

}
