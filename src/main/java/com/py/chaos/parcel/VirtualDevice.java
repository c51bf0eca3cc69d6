package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device settings the clone presents to its plugin (sent by the host; also read from the
 * "vd" bytes of the start-up bundle in PlugSplash). A default-constructed instance disables
 * everything.
 */
public class VirtualDevice implements Parcelable {

    private boolean enabled;
    private boolean locked;
    private boolean gmsEnabled;
    private boolean sdcardIsolated;
    private String bluetoothAddress;
    private boolean fakeContacts;
    private boolean fakeSms;
    private boolean fakeCallLog;
    private boolean fakeCalendar;
    private boolean fakeCamera;
    private int fakeLocationMode;

    public VirtualDevice() {
    }

    protected VirtualDevice(Parcel in) {
        enabled = in.readInt() != 0;
        locked = in.readInt() != 0;
        gmsEnabled = in.readInt() != 0;
        sdcardIsolated = in.readInt() != 0;
        bluetoothAddress = in.readString();
        fakeContacts = in.readInt() != 0;
        fakeSms = in.readInt() != 0;
        fakeCallLog = in.readInt() != 0;
        fakeCalendar = in.readInt() != 0;
        fakeCamera = in.readInt() != 0;
        fakeLocationMode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeInt(gmsEnabled ? 1 : 0);
        dest.writeInt(sdcardIsolated ? 1 : 0);
        dest.writeString(bluetoothAddress);
        dest.writeInt(fakeContacts ? 1 : 0);
        dest.writeInt(fakeSms ? 1 : 0);
        dest.writeInt(fakeCallLog ? 1 : 0);
        dest.writeInt(fakeCalendar ? 1 : 0);
        dest.writeInt(fakeCamera ? 1 : 0);
        dest.writeInt(fakeLocationMode);
    }

    /** Device identity faking (e.g. the Bluetooth address) is on. */
    public boolean isEnabled() {
        return enabled;
    }

    /** The clone is password-locked. */
    public boolean isLocked() {
        return locked;
    }

    public boolean isGmsEnabled() {
        return gmsEnabled;
    }

    /** The plugin gets its own sdcard directory. */
    public boolean isSdcardIsolated() {
        return sdcardIsolated;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public boolean isFakeContacts() {
        return fakeContacts;
    }

    public boolean isFakeSms() {
        return fakeSms;
    }

    public boolean isFakeCallLog() {
        return fakeCallLog;
    }

    public boolean isFakeCalendar() {
        return fakeCalendar;
    }

    /** Same setting as {@link #isFakeContacts()} (contacts are served virtually). */
    public boolean isContactsVirtual() {
        return fakeContacts;
    }

    /** Same setting as {@link #isFakeSms()}. */
    public boolean isSmsVirtual() {
        return fakeSms;
    }

    /** Same setting as {@link #isFakeCallLog()}. */
    public boolean isCallLogVirtual() {
        return fakeCallLog;
    }

    /** Same setting as {@link #isFakeCalendar()}. */
    public boolean isCalendarVirtual() {
        return fakeCalendar;
    }

    public boolean isFakeCamera() {
        return fakeCamera;
    }

    /** 0 = real location. */
    public int getFakeLocationMode() {
        return fakeLocationMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VirtualDevice> CREATOR = new Creator<VirtualDevice>() {
        @Override
        public VirtualDevice createFromParcel(Parcel source) {
            return new VirtualDevice(source);
        }

        @Override
        public VirtualDevice[] newArray(int size) {
            return new VirtualDevice[size];
        }
    };
}
