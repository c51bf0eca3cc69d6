/*
 * Holds the stub-side record for a registered job: the stub id, the target service name and
 * optional extras. It is written after its OriJob key in the persisted file, so its write and read
 * orders must stay in step.
 */
package com.py.chaos.host.job;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;

public class StubJob implements Parcelable {
    public int stubJobId;
    public String serviceName;
    public PersistableBundle extras;

    public StubJob(int jobId, String serviceName, PersistableBundle extras) {
        this.stubJobId = jobId;
        this.serviceName = serviceName;
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "StubJob{stubJobId=" + this.stubJobId + ", serviceName='" + this.serviceName + "', extras=" + this.extras + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stubJobId);
        dest.writeString(this.serviceName);
        // Writes a presence flag before the bundle: 1 followed by the bundle, or 0 alone. This
        // lets a null bundle come back as null.
        if (this.extras != null) {
            dest.writeInt(1);
            dest.writePersistableBundle(this.extras);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<StubJob> CREATOR = new Creator<StubJob>() {
        @Override
        public StubJob createFromParcel(Parcel source) {
            return new StubJob(source);
        }

        @Override
        public StubJob[] newArray(int size) {
            return new StubJob[size];
        }
    };

    public StubJob(Parcel in) {
        this.stubJobId = in.readInt();
        this.serviceName = in.readString();
        // Any nonzero flag means a bundle follows. With 0, extras stays null and nothing more is
        // read for this record.
        int extrasNotNull = in.readInt();
        if (extrasNotNull != 0) {
            this.extras = in.readPersistableBundle();
        }
    }
}
