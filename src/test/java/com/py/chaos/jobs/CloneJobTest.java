package com.py.chaos.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Pair;

import com.py.chaos.Device;
import com.py.chaos.host.ipc.ICJobScheduler;
import com.py.chaos.host.job.CJobSchedulerService;
import com.py.chaos.host.job.OriJob;
import com.py.chaos.host.job.StubJob;
import com.py.chaos.plug.manager.JobScheduler2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** A clone's jobs: the clone's scheduler client gets host job ids, the host schedules them and lists them back under the clone's own ids. */
@RunWith(RobolectricTestRunner.class)
public class CloneJobTest {

    static final String CLONE = "com.example.clone";
    static final ComponentName SYNC = new ComponentName(CLONE, CLONE + ".SyncJob");

    @Test
    public void aCloneSchedulesTwoJobsListsThemAndCancelsOne() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        JobScheduler2 client = JobScheduler2.init();
        ICJobScheduler host = client.bindDaemon();

        int stubA = schedule(client, 100, "a");
        int stubB = schedule(client, 200, "b");
        assertNotEquals(stubA, stubB);

        assertEquals(0, host.getAllPendingJobs("com.example.other").size());
        // Robolectric hands out its own JobInfos, which the listing rewrites: the system is asked by count below
        List<JobInfo> listed = host.getAllPendingJobs(CLONE);
        assertEquals(2, listed.size());
        assertEquals(300, listed.get(0).getId() + listed.get(1).getId());
        for (JobInfo info : listed) {
            assertEquals(SYNC, info.getService());
        }

        assertEquals(stubA, host.removeStubJob(CLONE, 100));
        client.proxyCancel2(stubA);
        JobScheduler system = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, system.getAllPendingJobs().size());
        assertEquals("b", system.getAllPendingJobs().get(0).getExtras().getString("k"));

        // the host keeps what the stub job service needs to run the clone's job, also after a restart
        Pair<OriJob, StubJob> left = new CJobSchedulerService().getJob(stubB);
        assertEquals(200, left.first.jobId);
        assertEquals(SYNC.getClassName(), left.second.serviceName);
        assertEquals("b", left.second.extras.getString("k"));
        assertNull(new CJobSchedulerService().getJob(stubA));
        assertEquals(stubB + 1, new CJobSchedulerService().createStubJob(CLONE, 300, SYNC.getClassName(), null));
    }

    /** what the clone's JobScheduler.schedule does through the host: a host job id, then the job under it */
    static int schedule(JobScheduler2 client, int id, String value) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("k", value);
        JobInfo info = new JobInfo.Builder(id, SYNC).setExtras(extras).setMinimumLatency(60000).build();
        int stubId = client.createStubJob2(info);
        ref.android.app.job.JobInfo.jobId.set(info, stubId);
        ref.android.app.job.JobInfo.service.set(info, new ComponentName(RuntimeEnvironment.getApplication(), CloneJobTest.class));
        client.proxySchedule2(info);
        return stubId;
    }
}
