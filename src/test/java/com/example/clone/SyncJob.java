package com.example.clone;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.List;

/** The clone app's job service: keeps the jobs it is given. */
public class SyncJob extends JobService {
    public static final List<JobParameters> started = new ArrayList<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        started.add(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
