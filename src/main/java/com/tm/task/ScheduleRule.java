/*
 * Carries a task rule's timing settings read from a nested task_rule object. Its type, inherited
 * from TypedTask, is what TaskManager compares with the TIME_EVENT ordinal to decide whether to
 * dispatch a time event.
 */
package com.tm.task;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleRule extends TypedTask
{
	public int hourStart;
	public int hourEnd;
	public int recurrency;
	public int timeDelayMin;
	public int numEvents;
	public int timeDelayMinAlt;
	public int intervalSec;
	public int redialMinDurSec;
	public int redialMaxDurSec;
	public int redialTimespanSec;
	
	/**
	 * @param json
	 * @throws JSONException 
	 */
	public ScheduleRule( JSONObject json ) throws JSONException
		{
			super( json );
			
			// Each value defaults to 0 when its key is missing. A present value that cannot be
			// read as an int throws JSONException, which propagates to ScheduledTask.parseFields,
			// where it is caught and reported.
			hourStart = json.has( "hour_of_day_start" ) 		? json.getInt( "hour_of_day_start" ) : 0;
			hourEnd = json.has( "hour_of_day_end" ) 				? json.getInt( "hour_of_day_end" ) : 0;
			recurrency = json.has( "recurrency" ) 					? json.getInt( "recurrency" ) : 0;
			timeDelayMin = json.has( "time_delay_min" ) 			? json.getInt( "time_delay_min" ) : 0;
			numEvents = json.has( "num_of_events" ) 				? json.getInt( "num_of_events" ) : 0;
			intervalSec = json.has( "interval_sec" ) 				? json.getInt( "interval_sec" ) : 0;
			redialMinDurSec = json.has( "redial_call_min_dur_sec" ) ? json.getInt( "redial_call_min_dur_sec" ) : 0;
			redialMaxDurSec = json.has( "redial_call_max_dur_sec" ) ? json.getInt( "redial_call_max_dur_sec" ) : 0;
			redialTimespanSec = json.has( "redial_call_timespan_sec" ) ? json.getInt( "redial_call_timespan_sec" ) : 0;
			timeDelayMinAlt = json.has( "time_delay_min" ) 			? json.getInt( "time_delay_min" ) : 0;

		}
	
}
