/*
 * Keeps a map from jobs that packages register, keyed by package name and the package's own job
 * id, to stub jobs numbered from one shared counter. The map is persisted to a jobs file as a
 * Parcel. The proxy methods pass calls straight to the system JobScheduler. getPendingJob and
 * getAllPendingJobs read the system's pending list and use reflection to write each job's original
 * id and service back into the JobInfo. Pending system jobs with no mapping are cancelled during
 * those lookups. Map changes happen under the map's lock, and each change rewrites the whole file.
 */
package com.py.chaos.host.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Pair;

import com.py.chaos.host.ipc.ICJobScheduler;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.util.FileRedirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CJobSchedulerService extends ICJobScheduler.Stub {
    /**
     * Created lazily by get() under the class lock; the constructor loads the persisted map before
     * the instance is published.
     */
    static CJobSchedulerService instance;
    private Map<OriJob, StubJob> jobs = new HashMap<>();
    /**
     * Next stub id to hand out. It starts at 1, and readFromFile raises it past the highest loaded
     * id: loaded ids 3 and 7 make it 8.
     */
    private int nextJobId = 1;
    private JobScheduler jobScheduler;

    public CJobSchedulerService() {
        // The scheduler comes from the host context, so every query and cancel here acts on the
        // host app's own scheduled jobs.
        this.jobScheduler = (JobScheduler) CRuntime.hostContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        this.readFromFile();
    }

    public static CJobSchedulerService get() {
        synchronized (CJobSchedulerService.class) {
            if (CJobSchedulerService.instance == null) {
                CJobSchedulerService.instance = new CJobSchedulerService();
            }
            return CJobSchedulerService.instance;
        }
    }

    private void readFromFile() {
        File file;
        FileInputStream fis;
        byte[] bytes;
        int length;
        int count;
        int i;
        OriJob job;
        StubJob stubJob;
        int numEntries;
        file = AccountFiles.getJobsFile();
        // With no file the map stays empty and the counter stays at 1.
        if (!file.exists()) {
            return;
        }
        Parcel p = Parcel.obtain();
        fis = null;
        try {
            fis = new FileInputStream(file);
            length = (int) file.length();
            bytes = new byte[length];
            count = fis.read(bytes);
            fis.close();
            // The whole file is read with one read call. If fewer bytes than the file length
            // arrive, nothing is loaded.
            if (count == length) {
                p.unmarshall(bytes, 0, bytes.length);
                p.setDataPosition(0);
                // Record layout is a version int, which is read but not checked, then an entry
                // count, then each entry's OriJob fields followed by its StubJob fields. This
                // matches saveToFile.
                int version = p.readInt();
                numEntries = p.readInt();
                for (i = 0; i < numEntries; i++) {
                    job = new OriJob(p);
                    stubJob = new StubJob(p);
                    this.jobs.put(job, stubJob);
                    this.nextJobId = Math.max(this.nextJobId, stubJob.stubJobId + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.recycle();
            FileRedirector.closeQuietly(fis);
        }
    }

    private void saveToFile() {
        File file;
        FileOutputStream fos;
        file = AccountFiles.getJobsFile();
        Parcel p = Parcel.obtain();
        fos = null;
        try {
            // Entries are written in map iteration order; that order is irrelevant because reading
            // rebuilds a map.
            p.writeInt(1);
            p.writeInt(this.jobs.size());
            Iterator<Map.Entry<OriJob, StubJob>> iterator = this.jobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<OriJob, StubJob> entry = iterator.next();
                entry.getKey().writeToParcel(p, 0);
                entry.getValue().writeToParcel(p, 0);
            }
            // Opening the stream truncates the old file, so after a successful write it holds
            // exactly the current map. Failures are only printed, and the in-memory map is kept.
            fos = new FileOutputStream(file);
            fos.write(p.marshall());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.recycle();
            FileRedirector.closeQuietly(fos);
        }
    }

    public void cancelJob(int jobId) {
        this.jobScheduler.cancel(jobId);
    }

    @Override
    public int createStubJob(String pkgName, int jobId, String serviceName, PersistableBundle extras) {
        synchronized (this.jobs) {
            OriJob job = new OriJob(pkgName, jobId);
            StubJob stubJob = this.jobs.get(job);
            if (stubJob == null) {
                stubJob = new StubJob(this.nextJobId, serviceName, extras);
                ++this.nextJobId;
                this.jobs.put(job, stubJob);
            } else {
                stubJob.serviceName = serviceName;
                stubJob.extras = extras;
            }
            this.saveToFile();
            return stubJob.stubJobId;
        }
    }

    @Override
    public List<JobInfo> getAllPendingJobs(String pkgName) {
        List<JobInfo> list = this.jobScheduler.getAllPendingJobs();
        if (list != null) {
            synchronized (this.jobs) {
                Iterator<JobInfo> iter = list.iterator();
                while (iter.hasNext()) {
                    JobInfo info = iter.next();
                    // The system only knows stub ids, so each pending job is matched back through
                    // getJob.
                    Pair<OriJob, StubJob> jobPair = this.getJob(info.getId());
                    // A system job with no mapping is cancelled and dropped from the returned
                    // list. Jobs belonging to other packages are only dropped.
                    if (jobPair == null) {
                        this.jobScheduler.cancel(info.getId());
                        iter.remove();
                    } else if (!jobPair.first.packageName.equals(pkgName)) {
                        iter.remove();
                    } else {
                        // For the caller's own jobs, the id and service component are overwritten
                        // through reflection, so the caller sees its own job id and service name
                        // instead of the stub values.
                        ref.android.app.job.JobInfo.jobId.set(info, jobPair.first.jobId);
                        ref.android.app.job.JobInfo.service.set(info, new ComponentName(jobPair.first.packageName, jobPair.second.serviceName));
                    }
                }
            }
        }
        Arrays.toString(list.toArray());
        return list;
    }

    /**
     * Does a linear scan by stub id and returns the first match, or null if none is found. The
     * monitor is reentrant, so callers already holding the map's lock can call this.
     */
    public Pair<OriJob, StubJob> getJob(int stubJobId) {
        synchronized (this.jobs) {
            for (Map.Entry<OriJob, StubJob> entry : this.jobs.entrySet()) {
                if (entry.getValue().stubJobId == stubJobId) {
                    return new Pair<>(entry.getKey(), entry.getValue());
                }
            }
        }
        return null;
    }

    @Override
    public JobInfo getPendingJob(String pkgName, int jobId) {
        List<JobInfo> list = this.jobScheduler.getAllPendingJobs();
        JobInfo info;
        Pair<OriJob, StubJob> jobPair;
        if (list != null) {
            synchronized (this.jobs) {
                Iterator<JobInfo> iter = list.iterator();
                while (iter.hasNext()) {
                    info = iter.next();
                    jobPair = this.getJob(info.getId());
                    if (jobPair == null) {
                        this.jobScheduler.cancel(info.getId());
                        iter.remove();
                    } else if (jobPair.first.packageName.equals(pkgName) && jobPair.first.jobId == jobId) {
                        ref.android.app.job.JobInfo.jobId.set(info, jobPair.first.jobId);
                        ref.android.app.job.JobInfo.service.set(info, new ComponentName(jobPair.first.packageName, jobPair.second.serviceName));
                        return info;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void proxyCancel(int jobId) {
        this.jobScheduler.cancel(jobId);
    }

    @Override
    public void proxyCancelAll() {
        this.jobScheduler.cancelAll();
    }

    @Override
    public int proxyEnqueue(JobInfo info, JobWorkItem item) {
        return this.jobScheduler.enqueue(info, item);
    }

    @Override
    public void proxySchedule(JobInfo info) {
        this.jobScheduler.schedule(info);
    }

    @Override
    public void removeAllStubJobs(String pkgName) {
        // For every entry of the package, this drops the mapping and cancels the system job under
        // its stub id. The file is rewritten only if at least one entry was removed.
        synchronized (this.jobs) {
            boolean removed = false;
            Iterator<Map.Entry<OriJob, StubJob>> iterator = this.jobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<OriJob, StubJob> entry = iterator.next();
                OriJob job = entry.getKey();
                if (TextUtils.equals(pkgName, job.packageName)) {
                    StubJob stubJobValue = entry.getValue();
                    iterator.remove();
                    this.jobScheduler.cancel(stubJobValue.stubJobId);
                    removed = true;
                }
            }
            if (removed) {
                this.saveToFile();
            }
        }
    }

    @Override
    public int removeStubJob(String pkgName, int oriJobId) {
        synchronized (this.jobs) {
            StubJob job = this.jobs.remove(new OriJob(pkgName, oriJobId));
            if (job == null) {
                return -1;
            }
            this.saveToFile();
            return job.stubJobId;
        }
    }

    @Override
    public void validatePendingJobs() {
        List<JobInfo> list = this.jobScheduler.getAllPendingJobs();
        // Above 100 pending jobs, each call removes only the first listed job, both its mapping
        // and the system job. So each call shrinks the list by at most one.
        if (list.size() > 100) {
            JobInfo info = list.get(0);
            Pair<OriJob, StubJob> p = this.getJob(info.getId());
            if (p != null) {
                this.removeStubJob(p.first.packageName, p.first.jobId);
            }
            this.jobScheduler.cancel(list.get(0).getId());
        }
    }
}
