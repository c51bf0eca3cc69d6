package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's record of an installed plugin package (persisted by CPackageManagerService and
 * passed through ICPackageManager).
 */
public class CPackageLite implements Parcelable {

    public String packageName;
    public int versionCode;
    public String versionName;
    /** The plugin was installed from its own apk copy rather than from the system install. */
    public boolean independent;
    public boolean is64Bit;
    public boolean stopped;
    public long installTime;
    public long updateTime;
    /** Class names of components disabled in the manifest. */
    public Set<String> disabledComponents = new HashSet<>();
    /** Class name -> enabled state set at runtime (setComponentEnabledSetting). */
    public Map<String, Boolean> componentStates = new HashMap<>();

    public CPackageLite() {
    }

    public CPackageLite(CPackageLite other) {
        packageName = other.packageName;
        versionCode = other.versionCode;
        versionName = other.versionName;
        independent = other.independent;
        is64Bit = other.is64Bit;
        stopped = other.stopped;
        installTime = other.installTime;
        updateTime = other.updateTime;
        disabledComponents = new HashSet<>(other.disabledComponents);
        componentStates = new HashMap<>(other.componentStates);
    }

    protected CPackageLite(Parcel in) {
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        independent = in.readInt() != 0;
        is64Bit = in.readInt() != 0;
        stopped = in.readInt() != 0;
        installTime = in.readLong();
        updateTime = in.readLong();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            disabledComponents.add(in.readString());
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = in.readString();
            componentStates.put(name, in.readInt() != 0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(independent ? 1 : 0);
        dest.writeInt(is64Bit ? 1 : 0);
        dest.writeInt(stopped ? 1 : 0);
        dest.writeLong(installTime);
        dest.writeLong(updateTime);
        dest.writeInt(disabledComponents.size());
        for (String name : disabledComponents) {
            dest.writeString(name);
        }
        dest.writeInt(componentStates.size());
        for (Map.Entry<String, Boolean> entry : componentStates.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(Boolean.TRUE.equals(entry.getValue()) ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CPackageLite> CREATOR = new Creator<CPackageLite>() {
        @Override
        public CPackageLite createFromParcel(Parcel source) {
            return new CPackageLite(source);
        }

        @Override
        public CPackageLite[] newArray(int size) {
            return new CPackageLite[size];
        }
    };
}
