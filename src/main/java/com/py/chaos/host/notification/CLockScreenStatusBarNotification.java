/*
 * Carries one notification across Binder: its id, tag, user id, package, Notification, key and
 * post time. Instances are built only through CREATOR and the Parcel constructor, so every field
 * comes from a parcel that writeToParcel produced.
 */
package com.py.chaos.host.notification;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class CLockScreenStatusBarNotification implements Parcelable {

    public static final Creator<CLockScreenStatusBarNotification> CREATOR = new Creator<CLockScreenStatusBarNotification>() {
        @Override
        public CLockScreenStatusBarNotification createFromParcel(Parcel source) {
            return new CLockScreenStatusBarNotification(source);
        }

        @Override
        public CLockScreenStatusBarNotification[] newArray(int size) {
            return new CLockScreenStatusBarNotification[size];
        }
    };
    private int id;
    private String tag;
    private Notification notification;
    private int userId;
    private String key;
    private String packageName;
    private long postTime = 0;

    /**
     * Reads fields in the same order writeToParcel writes them: id, tag, userId, packageName,
     * notification, key, postTime. If one side changes without the other, every later read is
     * shifted.
     */
    protected CLockScreenStatusBarNotification(Parcel in) {
        id = in.readInt();
        tag = in.readString();
        userId = in.readInt();
        packageName = in.readString();
        // Passing Notification's class loader lets the nested Parcelable be rebuilt in the
        // receiving process.
        notification = in.readParcelable(Notification.class.getClassLoader());
        key = in.readString();
        postTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.tag);
        dest.writeInt(this.userId);
        dest.writeString(this.packageName);
        dest.writeParcelable(this.notification, flags);
        dest.writeString(this.key);
        dest.writeLong(this.postTime);
    }

    @Override
    public int describeContents() {
        // The value 0 means no file descriptors are flagged in the written contents.
        return 0;
    }
}
