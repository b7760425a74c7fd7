package com.tm.task;

/**
 * A ScheduledTask with extra completion, last-run and enabled fields, constructed without JSON.
 */
public class TaskSnapshot extends ScheduledTask
{
		public 	boolean			completed;
	
		public	long			lastRun;
		
		public 	boolean			enabled;

		protected TaskSnapshot()
		{
			super( null );
		}

}
