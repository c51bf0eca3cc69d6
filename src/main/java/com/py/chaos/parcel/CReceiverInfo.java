package com.py.chaos.parcel;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A manifest (static) broadcast receiver of a plugin with its intent filters.
 */
public class CReceiverInfo implements Parcelable {

    public ComponentName component;
    /** Process the receiver runs in (its android:process, or the package name). */
    public String processName;
    public IntentFilter[] filters;

    public CReceiverInfo(ActivityInfo info, IntentFilter[] filters) {
        this.component = new ComponentName(info.packageName, info.name);
        this.processName = info.processName != null ? info.processName : info.packageName;
        this.filters = filters;
    }

    protected CReceiverInfo(Parcel in) {
        component = in.readParcelable(ComponentName.class.getClassLoader());
        processName = in.readString();
        filters = in.createTypedArray(IntentFilter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(component, flags);
        dest.writeString(processName);
        dest.writeTypedArray(filters, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CReceiverInfo> CREATOR = new Creator<CReceiverInfo>() {
        @Override
        public CReceiverInfo createFromParcel(Parcel source) {
            return new CReceiverInfo(source);
        }

        @Override
        public CReceiverInfo[] newArray(int size) {
            return new CReceiverInfo[size];
        }
    };
}
