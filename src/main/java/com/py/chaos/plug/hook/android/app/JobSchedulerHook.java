package com.py.chaos.plug.hook.android.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;

import com.py.chaos.plug.manager.JobScheduler2;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.plug.stub.JobServiceStub;

import java.lang.reflect.Method;

import ref.android.app.job.IJobScheduler;
import ref.android.content.pm.ParceledListSliceJBMR2;

// The clone's jobs are kept by the host: the device runs them under host job ids in the host's JobServiceStub.
public class JobSchedulerHook extends ServiceProxyHandler {

    public JobSchedulerHook(Context base) {
        super(base, IJobScheduler.Stub.asInterface, "jobscheduler");
    }

    public static void install(Context context) {
        new JobSchedulerHook(context);
    }

    @Override
    public void installHooks() {
        hooks.put("schedule", new ScheduleHook());
        hooks.put("enqueue", new ScheduleHook());
        hooks.put("cancel", new CancelHook());
        hooks.put("cancelAllInNamespace", new CancelAllHook());
        hooks.put("getAllPendingJobsInNamespace", new GetAllPendingJobsHook());
        hooks.put("getPendingJob", new GetPendingJobHook());
    }

    @Override
    public String getServiceName() {
        return "jobscheduler";
    }

    private static class ScheduleHook extends MethodHook {

        // the job goes to the device under its host job id, with the host's stub job service
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            int index = indexOfInstance(args, JobInfo.class);
            int stubJobId = JobScheduler2.getInstance().createStubJob2((JobInfo) args[index]);
            // the clone keeps its own JobInfo: the device gets a copy of it
            Parcel parcel = Parcel.obtain();
            ((JobInfo) args[index]).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            JobInfo info = JobInfo.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            args[index] = info;
            ref.android.app.job.JobInfo.jobId.set(info, stubJobId);
            ref.android.app.job.JobInfo.service.set(info, new ComponentName(getHostPkg(), JobServiceStub.class.getName()));
            if ("enqueue".equals(method.getName())) {
                setResult(JobScheduler2.getInstance().proxyEnqueue2(info, (JobWorkItem) args[indexOfInstance(args, JobWorkItem.class)]));
            } else {
                JobScheduler2.getInstance().proxySchedule2(info);
                setResult(JobScheduler.RESULT_SUCCESS);
            }
            return true;
        }
    }

    private static class CancelHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            JobScheduler2.getInstance().proxyCancel2(JobScheduler2.getInstance().removeStubJob2((Integer) args[1]));
            return true;
        }
    }

    private static class CancelAllHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            JobScheduler2.getInstance().removeAllStubJobs2();
            return true;
        }
    }

    private static class GetAllPendingJobsHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            setResult(ParceledListSliceJBMR2.ctor.newInstance(JobScheduler2.getInstance().getAllPendingJobs2()));
            return true;
        }
    }

    private static class GetPendingJobHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            setResult(JobScheduler2.getInstance().getPendingJob2((Integer) args[1]));
            return true;
        }
    }
}
