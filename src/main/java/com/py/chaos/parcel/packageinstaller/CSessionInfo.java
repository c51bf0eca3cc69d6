package com.py.chaos.parcel.packageinstaller;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a PackageInstaller session kept by the host installer, as returned to plugins
 * (the framework SessionInfo fields present since API 21).
 */
public class CSessionInfo implements Parcelable {

    public int sessionId;
    public String installerPackageName;
    public String resolvedBaseCodePath;
    public float progress;
    public boolean sealed;
    public boolean active;
    public int mode;
    public long sizeBytes;
    public String appPackageName;
    public Bitmap appIcon;
    public String appLabel;

    private CSessionInfo() {
    }

    public static CSessionInfo create(PackageInstaller.SessionInfo info) {
        CSessionInfo c = new CSessionInfo();
        c.sessionId = info.sessionId;
        c.installerPackageName = info.installerPackageName;
        c.resolvedBaseCodePath = info.resolvedBaseCodePath;
        c.progress = info.progress;
        c.sealed = info.sealed;
        c.active = info.active;
        c.mode = info.mode;
        c.sizeBytes = info.sizeBytes;
        c.appPackageName = info.appPackageName;
        c.appIcon = info.appIcon;
        c.appLabel = info.appLabel != null ? info.appLabel.toString() : null;
        return c;
    }

    protected CSessionInfo(Parcel in) {
        sessionId = in.readInt();
        installerPackageName = in.readString();
        resolvedBaseCodePath = in.readString();
        progress = in.readFloat();
        sealed = in.readInt() != 0;
        active = in.readInt() != 0;
        mode = in.readInt();
        sizeBytes = in.readLong();
        appPackageName = in.readString();
        appIcon = in.readParcelable(Bitmap.class.getClassLoader());
        appLabel = in.readString();
    }

    public PackageInstaller.SessionInfo toSessionInfo() {
        PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
        info.sessionId = sessionId;
        info.installerPackageName = installerPackageName;
        info.resolvedBaseCodePath = resolvedBaseCodePath;
        info.progress = progress;
        info.sealed = sealed;
        info.active = active;
        info.mode = mode;
        info.sizeBytes = sizeBytes;
        info.appPackageName = appPackageName;
        info.appIcon = appIcon;
        info.appLabel = appLabel;
        return info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
        dest.writeString(installerPackageName);
        dest.writeString(resolvedBaseCodePath);
        dest.writeFloat(progress);
        dest.writeInt(sealed ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(mode);
        dest.writeLong(sizeBytes);
        dest.writeString(appPackageName);
        dest.writeParcelable(appIcon, flags);
        dest.writeString(appLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CSessionInfo> CREATOR = new Creator<CSessionInfo>() {
        @Override
        public CSessionInfo createFromParcel(Parcel source) {
            return new CSessionInfo(source);
        }

        @Override
        public CSessionInfo[] newArray(int size) {
            return new CSessionInfo[size];
        }
    };
}
