/*
 * Schedules JobInfo jobs and cancels them, by job id or all at once.
 */
package com.tm.t.platform;

import android.app.job.JobInfo;

public interface JobSchedulerProxy {
    void cancelAllJobs();

    void scheduleJob(JobInfo jobInfo);

    void cancelJob(int jobId);
}
