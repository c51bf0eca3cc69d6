package com.py.chaos.plug.stub;

import android.app.Notification;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.job.CJobSchedulerService;
import com.py.chaos.host.job.OriJob;
import com.py.chaos.host.job.StubJob;
import com.py.chaos.host.service.IBindServiceProxy;
import com.py.chaos.os.CRuntime;

import java.util.HashMap;
import java.util.Map;

// The host job service that the device runs in place of a clone's JobService: runs the clone's job in the clone's process.
public class JobServiceStub extends JobService {

    private final Map<Integer, CloneJob> running = new HashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        Pair<OriJob, StubJob> job = CJobSchedulerService.get().getJob(params.getJobId());
        if (job == null) {
            return false;
        }
        CloneJob cloneJob = new CloneJob(params, job);
        Intent intent = new Intent().setComponent(new ComponentName(job.first.packageName, job.second.serviceName));
        if (!CActivityManagerService.get().bindService(null, intent, cloneJob, Context.BIND_AUTO_CREATE, 0)) {
            return false;
        }
        running.put(params.getJobId(), cloneJob);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CloneJob cloneJob = running.remove(params.getJobId());
        if (cloneJob != null) {
            try {
                if (cloneJob.service != null) {
                    cloneJob.service.stopJob(cloneJob.cloneParams);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            CRuntime.hostContext.unbindService(cloneJob);
        }
        return false;
    }

    // the clone's job: its parameters carry the clone's job id and extras, its callback hands the clone's answers on to the device
    private class CloneJob extends IJobCallback.Stub implements ServiceConnection {
        final JobParameters params;
        final JobParameters cloneParams;
        IJobService service;

        CloneJob(JobParameters params, Pair<OriJob, StubJob> job) {
            this.params = params;
            this.cloneParams = new JobParameters(this, null, job.first.jobId, job.second.extras, params.getTransientExtras(), params.getClipData(), 0,
                    params.isOverrideDeadlineExpired(), params.isExpeditedJob(), params.isUserInitiatedJob(), params.getTriggeredContentUris(),
                    params.getTriggeredContentAuthorities(), params.getNetwork());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                service = IJobService.Stub.asInterface(IBindServiceProxy.Stub.asInterface(binder).getServiceInterface());
                service.startJob(cloneParams);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
            if (!ongoing) {
                jobFinished(jobId, false);
            }
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) {
            return params.dequeueWork();
        }

        @Override
        public boolean completeWork(int jobId, int workId) throws RemoteException {
            return params.getCallback().completeWork(params.getJobId(), workId);
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
            if (running.remove(params.getJobId()) != null) {
                CRuntime.hostContext.unbindService(this);
                JobServiceStub.this.jobFinished(params, reschedule);
            }
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {
        }

        @Override
        public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy) {
        }
    }
}
