/*
 * Schedules periodic jobs that run NetPerformJobService and persist across reboots, registering
 * this scheduler as that service's listener first. schedulePeriodic and scheduleWithNetwork build
 * the JobInfo, and submitJob puts it in place of any earlier job with the same id. Below platform
 * level 21 nothing is scheduled.
 */
package com.tm.task;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.JobSchedulerProxy;
import com.ixvoza.netperform.runtime.NetPerformJobService;

@TargetApi( 21 )
public abstract class JobTaskScheduler implements NetPerformJobService.JobServiceListener
{

	/**
	 * @param jobId
	 * @param pollFrequency
	 */
	public void schedulePeriodic( int jobId, long pollFrequency )
	{
		scheduleWithNetwork( jobId, pollFrequency, JobInfo.NETWORK_TYPE_ANY );	
	}

	/**
	 * @param jobId
	 * @param pollFrequency
	 * @param reqNetworkType
	 */
	public void scheduleWithNetwork( int jobId, long pollFrequency, int reqNetworkType )
	{
		if ( ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP )
			{
				// Registered before the job is submitted, so the listener is in place before the
				// job can run.
				NetPerformJobService.registerListener( this );
				JobInfo.Builder builder = createBuilder( jobId );
				// pollFrequency is the period in milliseconds, as JobInfo.Builder.setPeriodic
				// expects.
				builder.setPeriodic( pollFrequency );
				builder.setPersisted( true );
				builder.setRequiredNetworkType( reqNetworkType );
				JobInfo job = builder.build();
				submitJob( job );
			}
	}

	/**
	 * Replaces any job with the same id.
	 *
	 * @param job
	 */
	private void submitJob( JobInfo job )
	{
		JobSchedulerProxy proxy = ServiceRegistry.getJobSchedulerApi();
		
		proxy.cancelJob( job.getId() );
		proxy.scheduleJob( job );
	}

	/**
	 * @param jobId
	 * @return JobInfo.Builder
	 */
	private JobInfo.Builder createBuilder( int jobId )
	{
		// The job is bound to the NetPerformJobService component through the mediator's context.
		ComponentName componentName = new ComponentName( TMCoreMediator.getContext(), NetPerformJobService.class );
		JobInfo.Builder builder = new JobInfo.Builder( jobId, componentName );

		return builder;
	}

	/**
	 * Both callbacks are empty here; a subclass can override them to act when the service starts
	 * or stops the job.
	 */
	@Override
	public void onStartJob( JobParameters params )
		{
		}

	@Override
	public void onStopJob( JobParameters params )
		{
		}

}
