package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account as listed by the host's account manager, with where it comes from.
 */
public class StubAccount implements Parcelable {

    public String name;
    public String type;
    /** The account is one of the device's (system) accounts rather than one stored by the host. */
    public boolean isSystem;
    /** The account lives outside the clone (checked by AccountFilter.isHidden). */
    public boolean outside;
    /** Filter the account type strictly (checked by ActionFilter.isFilteredAccountType). */
    public boolean strictFilter;

    public StubAccount(String name, String type) {
        this.name = name;
        this.type = type;
    }

    protected StubAccount(Parcel in) {
        name = in.readString();
        type = in.readString();
        isSystem = in.readInt() != 0;
        outside = in.readInt() != 0;
        strictFilter = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(isSystem ? 1 : 0);
        dest.writeInt(outside ? 1 : 0);
        dest.writeInt(strictFilter ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StubAccount> CREATOR = new Creator<StubAccount>() {
        @Override
        public StubAccount createFromParcel(Parcel source) {
            return new StubAccount(source);
        }

        @Override
        public StubAccount[] newArray(int size) {
            return new StubAccount[size];
        }
    };
}
