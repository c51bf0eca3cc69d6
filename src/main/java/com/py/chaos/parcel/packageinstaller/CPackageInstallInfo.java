package com.py.chaos.parcel.packageinstaller;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An install of a plugin apk handled by the host package manager, with the caller's observers.
 */
public class CPackageInstallInfo implements Parcelable {

    public String packageName;
    public String apkPath;
    public int resultCode;
    public IPackageInstallObserver observer;
    public IPackageInstallObserver2 observer2;

    protected CPackageInstallInfo(Parcel in) {
        packageName = in.readString();
        apkPath = in.readString();
        resultCode = in.readInt();
        observer = IPackageInstallObserver.Stub.asInterface(in.readStrongBinder());
        observer2 = IPackageInstallObserver2.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeInt(resultCode);
        dest.writeStrongBinder(observer != null ? observer.asBinder() : null);
        dest.writeStrongBinder(observer2 != null ? observer2.asBinder() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CPackageInstallInfo> CREATOR = new Creator<CPackageInstallInfo>() {
        @Override
        public CPackageInstallInfo createFromParcel(Parcel source) {
            return new CPackageInstallInfo(source);
        }

        @Override
        public CPackageInstallInfo[] newArray(int size) {
            return new CPackageInstallInfo[size];
        }
    };
}
