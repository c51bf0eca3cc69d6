package com.py.chaos.jobs;

import android.app.Application;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.example.clone.SyncJob;
import com.py.chaos.Device;
import com.py.chaos.host.job.CJobSchedulerService;
import com.py.chaos.plug.hook.android.app.InstrumentationProxy;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.proxy.BinderWrapper;
import com.py.chaos.plug.stub.JobServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import ref.android.os.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A clone's jobs: its own JobScheduler calls (on the hooked service, as Android 15's JobScheduler makes them) reach the host,
 * which schedules them on the device under host job ids for its stub job service; the device's start of a stub job runs the
 * clone's JobService in the clone's process with the clone's id and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneJobTest {

    static final ComponentName SYNC = new ComponentName("com.example.clone", SyncJob.class.getName());

    /** statics outlive a Robolectric test: the splash ends at once in a process that launched the clone already, and the
     * host's job service keeps the device's JobScheduler of the test that made it */
    @Before
    public void newDevice() {
        ReflectionHelpers.setField(PlugManager.getInstance(), "launchState", -1);
        if (ReflectionHelpers.getStaticField(CJobSchedulerService.class, "instance") != null) {
            ReflectionHelpers.setField(CJobSchedulerService.get(), "jobScheduler", RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE));
        }
    }

    @Test
    public void aClonesJobsAreKeptByTheHostAndRunInItsJobService() throws Exception {
        Intent launcher = Device.launchClone();
        Device.enterCloneProcess();
        // the clone runs in its process: its launcher activity is made from the stub intent, with the clone's Application
        InstrumentationProxy.get().newActivity(null, launcher.getComponent().getClassName(), launcher);
        IJobScheduler scheduler = (IJobScheduler) ((BinderWrapper) ServiceManager.sCache.get().get(Context.JOB_SCHEDULER_SERVICE)).getProxy();
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler device = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        scheduler.schedule(null, job(4300, "a"));
        scheduler.schedule(null, job(4301, "b"));
        // Robolectric keeps the JobInfos it is given, and the host's listing rewrites them: the device is read first
        List<JobInfo> held = device.getAllPendingJobs();
        assertEquals(new ComponentName(app, JobServiceStub.class), held.get(0).getService());
        assertEquals(new ComponentName(app, JobServiceStub.class), held.get(1).getService());
        assertEquals("b", held.get(1).getExtras().getString("k"));
        int stubA = held.get(0).getId(), stubB = held.get(1).getId();

        List<JobInfo> listed = scheduler.getAllPendingJobsInNamespace(null).getList();
        assertEquals(Arrays.asList(4300, 4301), Arrays.asList(listed.get(0).getId(), listed.get(1).getId()));
        scheduler.cancel(null, 4300);
        assertEquals(1, device.getAllPendingJobs().size());
        assertNotNull(device.getPendingJob(stubB));

        // the device starts the stub job; the host binds the clone's JobService through ServiceStub, as the device binds services
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        JobServiceStub stub = Robolectric.buildService(JobServiceStub.class).create().get();
        IJobService.Stub.asInterface(stub.onBind(new Intent())).startJob(params(stubB));
        ShadowLooper.idleMainLooper();
        JobParameters started = SyncJob.started.get(0);
        assertEquals(4301, started.getJobId());
        assertEquals("b", started.getExtras().getString("k"));

        // the clone's jobFinished, as Android's JobService hands it to the job's callback (Robolectric's JobService keeps it)
        started.getCallback().jobFinished(4301, false);
        assertTrue(shadowOf(stub).getIsJobFinished());
        // a stub job whose clone job is gone is not run
        assertFalse(stub.onStartJob(params(stubA)));
    }

    @Test
    public void aJobInfoScheduledTwiceKeepsTheClonesIdAndOneStubJob() throws Exception {
        Intent launcher = Device.launchClone();
        Device.enterCloneProcess();
        InstrumentationProxy.get().newActivity(null, launcher.getComponent().getClassName(), launcher);
        IJobScheduler scheduler = (IJobScheduler) ((BinderWrapper) ServiceManager.sCache.get().get(Context.JOB_SCHEDULER_SERVICE)).getProxy();
        JobScheduler device = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = job(5500, "c");

        scheduler.schedule(null, job);
        scheduler.schedule(null, job);
        assertEquals(5500, job.getId());
        assertEquals(SYNC, job.getService());
        assertEquals(1, device.getAllPendingJobs().size());
        scheduler.cancel(null, job.getId());
        assertEquals(0, device.getAllPendingJobs().size());
    }

    /** what the device hands the stub job service for a stub job */
    static JobParameters params(int stubJobId) {
        return new JobParameters(null, null, stubJobId, null, null, null, 0, false, false, false, null, null, null);
    }

    static JobInfo job(int id, String value) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("k", value);
        return new JobInfo.Builder(id, SYNC).setExtras(extras).setMinimumLatency(60000).build();
    }
}
