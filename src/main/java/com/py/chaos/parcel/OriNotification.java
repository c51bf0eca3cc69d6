package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * A plugin's notification as the plugin posted it (package, id, tag); the key under which the
 * host keeps the stub notification it posted in its place.
 */
public class OriNotification implements Parcelable {

    public String packageName;
    public int id;
    public String tag;

    public OriNotification(String packageName, int id, String tag) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
    }

    protected OriNotification(Parcel in) {
        packageName = in.readString();
        id = in.readInt();
        tag = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OriNotification)) {
            return false;
        }
        OriNotification other = (OriNotification) o;
        return id == other.id && TextUtils.equals(packageName, other.packageName)
                && TextUtils.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, id, tag);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OriNotification> CREATOR = new Creator<OriNotification>() {
        @Override
        public OriNotification createFromParcel(Parcel source) {
            return new OriNotification(source);
        }

        @Override
        public OriNotification[] newArray(int size) {
            return new OriNotification[size];
        }
    };
}
