/*
 * Parses the fields common to all scheduled tasks from JSON once, at construction, and keeps the
 * JSON so the task can be persisted or reparsed as a more specific task later. TaskManager reads
 * the time window, radio type and location bounds to pick the active tasks, and activate writes
 * the task back with state 1.
 */
package com.tm.task;

import com.tm.config.TMCoreMediator;

import org.json.JSONObject;

public class ScheduledTask
{
	public  long			startTime;
	public  long			endTime;
	String					ratType;
	public  String			name;
	public  String			type;
	public  String			id;
	public  int				txIntervalMin;

	public  boolean			hasTxInterval;

	private int				state;
	public  boolean			hasTaskRule;
	public  ScheduleRule	rule;
	public  boolean			hasTaskAction;
	public  NotificationTask		action;
	
	// location bounds
	boolean hasLocation;
	double centerLat;
	double centerLon;
	double radiusLat;
	double radiusLon;
	
	/**
	 * Kept so TaskManager.saveTask can store it and updateSchedule can build an AutoTestTask from
	 * it.
	 */
	JSONObject json;

	public ScheduledTask( JSONObject json )
	{
		this.json = json;
		parseFields();
	}
	private void parseFields()
	{
		
		try
			{
				hasTxInterval = json.has( "tx_interval_min" );		
				txIntervalMin = hasTxInterval ? json.getInt( "tx_interval_min" ) : 0;
				// Converts minutes to milliseconds, so 5 becomes 300000.
				txIntervalMin *= 60 * 1000;

				startTime = json.has( "start_long" ) ? json.getLong( "start_long" ) : 0L;
				// endTime is the start plus the duration: start_long 1000 with dur_min 30 gives
				// 1801000. With no duration the window is empty for getTasksAt.
				long durationMS = ( json.has( "dur_min" ) ? json.getLong( "dur_min" ) : 0L ) * ( 60 * 1000 );
				endTime = startTime + durationMS;

				ratType = json.has( "rattype" ) ? json.getString( "rattype" ) : "";
				
				name = json.has( "name" )	? json.getString( "name" ) : "";
				type = json.has( "type" )	? json.getString( "type" ) : "";
				id = json.has( "id" ) ? json.getString( "id" ) : "";
				
				hasTaskRule = json.has( "task_rule" );	
				rule = hasTaskRule ? new ScheduleRule( json.getJSONObject( "task_rule" ) ) : null;
				
				hasTaskAction = json.has( "task_action" );	
				action = hasTaskAction ? new NotificationTask( json.getJSONObject( "task_action" ) ) : null;
			
				// Bounds count only when all four keys exist; the -1 fallback applies only when a
				// present value is not a number.
				hasLocation = json.has( "center_lat" ) && json.has( "center_lon" ) && json.has( "radius_lat" ) && json.has( "radius_lon" );
			
				if ( hasLocation )
					{
						centerLat = json.optDouble( "center_lat", -1);
						centerLon = json.optDouble( "center_lon", -1 );
						radiusLat = json.optDouble( "radius_lat", -1 );
						radiusLon = json.optDouble( "radius_lon", -1 );
					}
			}
		catch ( Exception e )
			{
				// Any failure stops parsing at that point, leaving the later fields at Java
				// defaults.
				TMCoreMediator.reportException( e );
			}
	}	

	public boolean isActive()
	{
		return state == 1;
	}

	public void activate()
	{
		// 1 is the only value isActive treats as active, and saving persists it together with the
		// JSON.
		state = 1;
		TMCoreMediator.getInstance().getTaskManager().saveTask( this );
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getId() {
		return id;
	}
	
}
