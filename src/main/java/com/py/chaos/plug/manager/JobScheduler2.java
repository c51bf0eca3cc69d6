/*
 * Forwards a plugin's job-scheduling calls to the job service reached through ManagerBase. Calls
 * that act on the plugin's own jobs first read the current Application from CRuntime and pass its
 * package name. When no Application is set yet, they do nothing and return a default. Remote
 * failures are printed and replaced by a fallback: the caller's job id, 0, null or an empty list.
 */
package com.py.chaos.plug.manager;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.RemoteException;

import com.py.chaos.host.ipc.ICJobScheduler;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;

import java.util.ArrayList;
import java.util.List;

public class JobScheduler2 extends ManagerBase<ICJobScheduler> {
    public JobScheduler2() {
        super(StubIntents.JOB_SERVICE);
    }

    static JobScheduler2 instance;

    public static JobScheduler2 getInstance() {
        synchronized (JobScheduler2.class) {
            if (instance == null) {
                instance = new JobScheduler2();
            }
            return instance;
        }
    }

    /**
     * A null info returns -1 without contacting the service. Otherwise the job's target service is
     * split into package and class name and sent with its extras. The service's return value is
     * used, but if the call fails the original job id comes back, so the value alone does not
     * reveal a failure.
     */
    public int createStubJob2(JobInfo info) {
        if(info == null) {
            return -1;
        } else {
            int jobId = info.getId();
            try {
                return this.bindDaemon().createStubJob(info.getService().getPackageName(), jobId, info.getService().getClassName(), info.getExtras());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return jobId;
        }
    }

    /**
     * Pending jobs are looked up by the current application's package; with no Application, or on
     * failure, a new empty list is returned.
     */
    public List<JobInfo> getAllPendingJobs2() {
        Application application = CRuntime.getApplication();
        if(application != null) {
            try {
                return this.bindDaemon().getAllPendingJobs(application.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return new ArrayList();
    }

    public JobInfo getPendingJob2(int jobId) {
        Application application = CRuntime.getApplication();
        if(application != null) {
            try {
                return this.bindDaemon().getPendingJob(application.getPackageName(), jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void proxyCancel2(int jobId) {
        try {
            this.bindDaemon().proxyCancel(jobId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 is the fallback when the remote call fails.
     */
    public int proxyEnqueue2(JobInfo info, JobWorkItem work) {
        try {
            return this.bindDaemon().proxyEnqueue(info, work);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void proxySchedule2(JobInfo info) {
        try {
            this.bindDaemon().proxySchedule(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeAllStubJobs2() {
        Application application = CRuntime.getApplication();
        if(application != null) {
            try {
                this.bindDaemon().removeAllStubJobs(application.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns jobId unchanged when there is no Application or the call fails.
     */
    public int removeStubJob2(int jobId) {
        Application application = CRuntime.getApplication();
        if(application != null) {
            try {
                return this.bindDaemon().removeStubJob(application.getPackageName(), jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return jobId;
    }

    public void validatePendingJobs2() {
        try {
            this.bindDaemon().validatePendingJobs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
