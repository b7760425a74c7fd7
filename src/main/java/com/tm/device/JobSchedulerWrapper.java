/*
 * Schedules and cancels jobs through JobScheduler, which is fetched from the context only on API
 * 21 and above and kept once it is non-null. Below that level, or when the lookup gives null, each
 * call does nothing, so schedule requests are dropped without notice.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.tm.t.platform.JobSchedulerProxy;

/**
 * Wrapper of JobScheduler.
 */
public class JobSchedulerWrapper implements JobSchedulerProxy {
    private Context context;
    private JobScheduler jobScheduler;

    JobSchedulerWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(21)
    private JobScheduler obtainJobScheduler() {
        // The version check keeps the field null on older devices, so each call tries the lookup
        // again and then skips its work.
        if(jobScheduler == null && ServiceRegistry.getSdkVersion() >= 21) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return jobScheduler;
    }

    @TargetApi(21)
    @Override
    public void scheduleJob(JobInfo job) {
        if(obtainJobScheduler() != null) {
            // The result code returned by schedule is discarded.
            jobScheduler.schedule(job);
        }
    }


    @TargetApi(21)
    @Override
    public void cancelJob(int jobId) {
        if(obtainJobScheduler() != null) {
            jobScheduler.cancel(jobId);
        }
    }

    @TargetApi(21)
    @Override
    public void cancelAllJobs() {
        if(obtainJobScheduler() != null) {
            jobScheduler.cancelAll();
        }
    }
}
