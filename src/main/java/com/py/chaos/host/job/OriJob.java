/*
 * Identifies a registered job by package name and that package's own job id. equals and hashCode
 * both use these two fields, which lets it serve as a HashMap key. It writes itself to a Parcel as
 * the string followed by the int, and the Parcel constructor reads them back in that order.
 */
package com.py.chaos.host.job;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class OriJob implements Parcelable {
    public int jobId;
    public String packageName;

    public OriJob(String packageName, int jobId) {
        this.packageName = packageName;
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OriJob)) {
            return false;
        }
        OriJob job = (OriJob) obj;
        return job.jobId == this.jobId && TextUtils.equals(this.packageName, job.packageName);
    }

    @Override
    public int hashCode() {
        // Adds the name's hash to the id. Equal objects share both values, so they always get
        // equal hashes; for example, ("a", 1) and ("a", 1) hash alike.
        return this.packageName.hashCode() + this.jobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "OriJob{oriJobId=" + this.jobId + ", pkgName='" + this.packageName + "'}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeInt(this.jobId);
    }

    public static final Creator<OriJob> CREATOR = new Creator<OriJob>() {
        @Override
        public OriJob createFromParcel(Parcel source) {
            return new OriJob(source);
        }

        @Override
        public OriJob[] newArray(int size) {
            return new OriJob[size];
        }
    };

    public OriJob(Parcel in) {
        this.packageName = in.readString();
        this.jobId = in.readInt();
    }
}
