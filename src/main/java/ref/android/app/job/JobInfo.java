package ref.android.app.job;

import android.content.ComponentName;

import ref.RefClass;
import ref.RefField;

public class JobInfo {
    static {
        RefClass.load(JobInfo.class, "android.app.job.JobInfo");
    }

    public static RefField<Integer> jobId;
    public static RefField<ComponentName> service;
}
