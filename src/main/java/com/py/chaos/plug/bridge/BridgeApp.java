/*
 * A Parcelable record for one installed clone package that can serve a bridged launch. It holds
 * the plugin package it hosts, its own package name and label, its first-install time, and two int
 * flags that BridgeHelper.getPluginApps fills in. The Parcel constructor and writeToParcel move
 * the six fields in the same order, and CREATOR rebuilds instances through that constructor.
 */
package com.py.chaos.plug.bridge;

import android.os.Parcel;
import android.os.Parcelable;

public class BridgeApp implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them (plugPkg, packageName, label,
     * firstInstallTime, vipRequired, needUpgrade). Reordering one side without the other shifts
     * every later value.
     */
    protected BridgeApp(Parcel in) {
        plugPkg = in.readString();
        packageName = in.readString();
        label = in.readString();
        firstInstallTime = in.readLong();
        vipRequired = in.readInt();
        needUpgrade = in.readInt();
    }

    public static final Creator<BridgeApp> CREATOR = new Creator<BridgeApp>() {
        @Override
        public BridgeApp createFromParcel(Parcel in) {
            return new BridgeApp(in);
        }

        @Override
        public BridgeApp[] newArray(int size) {
            return new BridgeApp[size];
        }
    };

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVipRequired() {
        return vipRequired;
    }

    public int getNeedUpgrade() {
        return needUpgrade;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVipRequired(int vipRequired) {
        this.vipRequired = vipRequired;
    }

    public void setNeedUpgrade(int needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    /**
     * The plugin package this clone hosts. It is set by getPluginApps and written to parcels, but
     * no getter reads it back.
     */
    String plugPkg;

    public void setPlugPkg(String plugPkg) {
        this.plugPkg = plugPkg;
    }

    String packageName;
    long firstInstallTime;
    /**
     * Is 1 when this clone is not the earliest-installed of several matches, and 0 otherwise. It
     * keeps its default 0 when getPluginApps finds only one match.
     */
    int vipRequired;
    /**
     * Is 1 when the clone's CORE_VERSION meta-data is below 320, and 0 otherwise.
     */
    int needUpgrade;
    String label;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plugPkg);
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeLong(firstInstallTime);
        dest.writeInt(vipRequired);
        dest.writeInt(needUpgrade);
    }

    /**
     * Leaves the strings null and the numbers 0 until the setters run.
     */
    public BridgeApp() {
    }
}
