/*
 * Schedules work through the platform job scheduler and registers itself with the job service, so
 * the id of each started job is forwarded to the alarm listeners.
 */
package com.obmebex.schedule;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.JobSchedulerProxy;
import com.ixvoza.netperform.runtime.NetPerformJobService;

@SuppressLint("MissingPermission")
@TargetApi(21)
public class JobServiceScheduler extends Scheduler implements NetPerformJobService.JobServiceListener {
    
    @Override
    public void onStartJob(JobParameters parameters) {
        // The job id is the id given when scheduling, passed on unchanged.
        notifyAlarm(parameters.getJobId());
    }

    @Override
    public void onStopJob(JobParameters parameters) {
    }

    @Override
    public void schedulePeriodic(int jobId, long periodMillis) {
        NetPerformJobService.registerListener(this);
        JobInfo.Builder builder = createJobBuilder(jobId);
        builder.setPeriodic(periodMillis);
        // A persisted periodic job stays scheduled across device reboots; one-time jobs are not
        // persisted.
        builder.setPersisted(true);
        submitJob(builder.build());
    }

    @Override
    public void scheduleOnce(int id, long delayMillis) {
        NetPerformJobService.registerListener(this);
        JobInfo.Builder builder = createJobBuilder(id);
        builder.setMinimumLatency(delayMillis);
        submitJob(builder.build());
    }

    private void submitJob(JobInfo job) {
        JobSchedulerProxy proxy = ServiceRegistry.getJobSchedulerApi();
        // Cancelling the same id first makes a new schedule replace any earlier job with that id.
        proxy.cancelJob(job.getId());
        proxy.scheduleJob(job);
    }

    @Override
    public void cancel() {
        NetPerformJobService.unregisterListener(this);
        // Cancels every job, not only the ids scheduled here.
        ServiceRegistry.getJobSchedulerApi().cancelAllJobs();
    }

    private JobInfo.Builder createJobBuilder(int id) {
        ComponentName component = new ComponentName(TMCoreMediator.getContext(),
                NetPerformJobService.class);
        return new JobInfo.Builder(id, component);
    }

}
