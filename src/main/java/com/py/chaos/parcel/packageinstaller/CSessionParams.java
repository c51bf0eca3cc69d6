package com.py.chaos.parcel.packageinstaller;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters of a plugin's PackageInstaller session, sent to the host installer
 * (the framework fields present since API 21).
 */
public class CSessionParams implements Parcelable {

    public int mode;
    public int installFlags;
    public int installLocation;
    public long sizeBytes;
    public String appPackageName;
    public Bitmap appIcon;
    public String appLabel;
    public Uri originatingUri;
    public Uri referrerUri;
    public String abiOverride;

    private CSessionParams() {
    }

    public static CSessionParams create(PackageInstaller.SessionParams params) {
        CSessionParams p = new CSessionParams();
        p.mode = params.mode;
        p.installFlags = params.installFlags;
        p.installLocation = params.installLocation;
        p.sizeBytes = params.sizeBytes;
        p.appPackageName = params.appPackageName;
        p.appIcon = params.appIcon;
        p.appLabel = params.appLabel;
        p.originatingUri = params.originatingUri;
        p.referrerUri = params.referrerUri;
        p.abiOverride = params.abiOverride;
        return p;
    }

    protected CSessionParams(Parcel in) {
        mode = in.readInt();
        installFlags = in.readInt();
        installLocation = in.readInt();
        sizeBytes = in.readLong();
        appPackageName = in.readString();
        appIcon = in.readParcelable(Bitmap.class.getClassLoader());
        appLabel = in.readString();
        originatingUri = in.readParcelable(Uri.class.getClassLoader());
        referrerUri = in.readParcelable(Uri.class.getClassLoader());
        abiOverride = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(installFlags);
        dest.writeInt(installLocation);
        dest.writeLong(sizeBytes);
        dest.writeString(appPackageName);
        dest.writeParcelable(appIcon, flags);
        dest.writeString(appLabel);
        dest.writeParcelable(originatingUri, flags);
        dest.writeParcelable(referrerUri, flags);
        dest.writeString(abiOverride);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CSessionParams> CREATOR = new Creator<CSessionParams>() {
        @Override
        public CSessionParams createFromParcel(Parcel source) {
            return new CSessionParams(source);
        }

        @Override
        public CSessionParams[] newArray(int size) {
            return new CSessionParams[size];
        }
    };
}
