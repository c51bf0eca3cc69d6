package com.py.chaos.host.ipc;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.PersistableBundle;

interface ICJobScheduler {
    int createStubJob(String pkgName, int jobId, String serviceName, in PersistableBundle extras);
    List<JobInfo> getAllPendingJobs(String pkgName);
    JobInfo getPendingJob(String pkgName, int jobId);
    void proxyCancel(int jobId);
    void proxyCancelAll();
    int proxyEnqueue(in JobInfo info, in JobWorkItem item);
    void proxySchedule(in JobInfo info);
    void removeAllStubJobs(String pkgName);
    int removeStubJob(String pkgName, int oriJobId);
    void validatePendingJobs();
}
