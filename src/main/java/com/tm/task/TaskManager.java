/*
 * Keeps today's scheduled tasks in memory and chooses which one currently drives mobile
 * measurements and which drives wifi ones. refresh reloads the day's tasks from the data
 * collector, reruns updateSchedule with the last known location and prunes finished tasks from
 * storage. updateSchedule also pushes autotest configs and time-event triggers as it scans.
 * importTasks, applyDelete and saveTask write to the data collector, not to the in-memory list, so
 * the list sees their changes only when refresh loads it again.
 */
package com.tm.task;

import android.location.Location;

import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.config.TriggerEvent;
import com.tm.location.GeoBounds;
import com.tm.network.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskManager
{
	/**
	 * Set by updateSchedule, and null when no task matched at the last update.
	 */
	public ScheduledTask mobileTask = null;
	public ScheduledTask wifiTask = null;

	final ArrayList< ScheduledTask > tasks;

	/**
	 * Start of the current day as DateUtil.startOfDay computes it in refresh; it is also the
	 * cut-off passed to deleteFinishedTasks.
	 */
	public long dayStart;

	public TaskManager()
		{
			tasks = new ArrayList< ScheduledTask >();
		}

	public void clearTasks()
		{
			if ( tasks != null )
				{
					tasks.clear();
				}
		}

	/**
	 * The window is half-open: a task with start 1000 and end 2000 is returned for 1000 through
	 * 1999 but not at 2000. Null entries are skipped, so the result never contains null.
	 */
	public List< ScheduledTask > getTasksAt( long time )
		{
			List< ScheduledTask > ret = new ArrayList< ScheduledTask >();

			if ( !tasks.isEmpty() )
				{
					for ( ScheduledTask t : tasks )
						{
							if ( t != null && t.startTime <= time && time < t.endTime )
								{
									ret.add( t );
								}
						}
				}

			return ret;
		}

	/**
	 * Returns only the task updateSchedule last chose, and only while time falls inside its
	 * half-open window.
	 */
	public ScheduledTask getMobileTaskAt( long time )
		{
			if ( mobileTask != null && mobileTask.startTime <= time && time < this.mobileTask.endTime )
				{
					return mobileTask;
				}

			return null;
		}

	public ScheduledTask getWifiTaskAt( long time )
		{
			if ( wifiTask != null && wifiTask.startTime <= time && time < this.wifiTask.endTime )
				{
					return wifiTask;
				}

			return null;
		}

	public void refresh()
		{
			long currentTime = SystemInfo.getCurrentTimeMillis();
			dayStart = DateUtil.startOfDay( currentTime );
			// Loads tasks for dayStart up to dayStart plus 86400000, one day in milliseconds.
			ScheduledTask[ ] loaded = TMCoreMediator.getDataCollector().loadScheduledTasks( dayStart, dayStart + 24 * 60 * 60 * 1000L );
			// An empty or null load keeps the previous list instead of clearing it.
			if ( loaded != null && loaded.length > 0 )
				{
					tasks.clear();
					Collections.addAll( tasks, loaded );
				}
			Location location = TMCoreMediator.getLastLocation();
			if ( location != null )
				{
					updateSchedule( currentTime, location.getLatitude(), location.getLongitude() );
				}
			else
				{
					// Without a position, tasks with location bounds cannot match; only tasks
					// without bounds can.
					updateSchedule( currentTime, null, null );
				}
			// Pruning runs after selection and works on storage, not on the in-memory list.
			TMCoreMediator.getDataCollector().deleteFinishedTasks( dayStart );
		}

	/**
	 * Null input is ignored, and the criteria go to the data collector unchanged.
	 */
	public static void applyDelete( DeleteTask taskData )
		{
			if ( taskData != null )
				{
					String deleteType = taskData.deleteType;
					String deleteName = taskData.deleteName;
					String deleteId = taskData.deleteId;
					long deleteStart = taskData.deleteStart;
					long deleteEnd = taskData.deleteEnd;
					int deleteState = taskData.deleteState;
					TMCoreMediator.getDataCollector().deleteTasks( deleteType, deleteName, deleteId, deleteStart, deleteEnd, deleteState );
				}
		}

	/**
	 * Each element has its own try, so one malformed entry is reported and the rest are still
	 * saved. The outer try catches failures of the array itself, such as a null array.
	 */
	public static void importTasks( JSONArray jsonArray )
		{
			try
				{
					int count = jsonArray.length();
					for ( int i = 0; i < count; i++ )
						{

							try
								{
									JSONObject jsonObject = jsonArray.getJSONObject( i );

									String taskType = jsonObject.has( "type" ) ? jsonObject.getString( "type" ) : "";
									// Notification entries are skipped and never stored.
									if ( !"notification".equals( taskType ) )
										{
											String taskName = jsonObject.has( "name" ) ? jsonObject.getString( "name" ) : "";
											String taskId = jsonObject.has( "id" ) ? jsonObject.getString( "id" ) : "";
											long startTime = jsonObject.has( "start_long" ) ? jsonObject.getLong( "start_long" ) : 0l;
											long dur_min = jsonObject.has( "dur_min" ) ? jsonObject.getLong( "dur_min" ) : 0l;
											// dur_min 15 with start_long 1000 gives endTime
											// 901000.
											long endTime = startTime + dur_min * 60000L;
											TMCoreMediator.getDataCollector().saveTask( taskType, taskName, taskId, startTime, endTime, jsonObject.toString() );
										}

								}
							catch ( Exception e )
								{
									TMCoreMediator.reportException( e );
								}
						}
				}
			catch ( Exception e )
				{
					TMCoreMediator.reportException( e );
				}

		}

	/**
	 * Selects the active mobile and wifi tasks for the given time and position.
	 */
	public void updateSchedule( long currentTime, Double lat, Double lon )
		{
			if ( tasks == null )
				{
					return;
				}

			ScheduledTask currentMobTask = null;
			ScheduledTask currentWifiTask = null;
			int count = tasks.size();
			for ( int i = 0; i < count; i++ )
				{
					ScheduledTask t = tasks.get( i );

					if ( t == null )
						{
							continue;
						}

					// if task has location check the task is within start
					// and end date
					// then compare current location with task location bounds
					if ( t.hasLocation && t.startTime <= currentTime && currentTime <= t.endTime && lat != null && lon != null )
						{
							GeoBounds.BoundingBox boundingBox = new GeoBounds.BoundingBox().setCenterLat( t.centerLat ).setCenterLon( t.centerLon ).setRadiusLat( t.radiusLat ).setRadiusLon( t.radiusLon );

							if ( GeoBounds.containsPoint( lat, lon, boundingBox ) )
								{
									if ( "m".equals( t.ratType ) )
										{
											currentMobTask = t;
										}
									else if ( "w".equals( t.ratType ) )
										{
											currentWifiTask = t;
										}
									else
										{
											// Any radio type other than m or w applies the task to
											// both mobile and wifi.
											currentWifiTask = currentMobTask = t;
										}
								}
						}
					else if ( !t.hasLocation && t.startTime <= currentTime && currentTime <= t.endTime )
						{
							if ( "m".equals( t.ratType ) )
								{
									currentMobTask = t;
								}
							else if ( "w".equals( t.ratType ) )
								{
									currentWifiTask = t;
								}
							else
								{
									currentWifiTask = currentMobTask = t;
								}
						}
					
					// This is checked on every pass while an autotest task is selected, and the
					// config is built from currentMobTask.
					if ( currentMobTask != null && currentMobTask.type.equals( "autotest_task" ) )
						{
							AutoTestTask at = new AutoTestTask( currentMobTask.json );
		
							if ( TMCoreMediator.getSession() != null && TMCoreMediator.getSession().getAutoTestManager() != null && at.autoConfig != null )
								{
									TMCoreMediator.getSession().getAutoTestManager().updateConfig( at.autoConfig );
								}
						}
					
					//update trigger event engine with new scheduler set
					if ( t.type.equals( "event_task" ) && t.hasTaskRule && t.rule.type.equals( String.valueOf( TriggerEvent.EventType.TIME_EVENT.ordinal() ) ) )
					{
						Logger.logInfo( "TMEventEngine", "update scheduler" );
						TriggerEvent event = new TriggerEvent( TriggerEvent.EventType.TIME_EVENT );
						TMCoreMediator.getInstance().dispatchEvent( event );
					}
					
				}

			// The last matching mobile and wifi tasks are kept.
			mobileTask = currentMobTask;
			wifiTask = currentWifiTask;
		}

	/**
	 * @param currentTask
	 */
	public void saveTask( ScheduledTask currentTask )
		{
			// Persists the task with its current state and raw JSON; ScheduledTask.activate calls
			// this after setting state 1.
			TMCoreMediator.getDataCollector().saveTaskWithState( currentTask.type, currentTask.name, currentTask.id, currentTask.startTime, currentTask.endTime, currentTask.json.toString(), currentTask.getState() );
		}

	/**
	 * Appends the currently running tasks with their states.
	 *
	 * @param sb
	 */
	public void describeTasks( StringBuilder sb )
		{
			try
				{
					// For two running tasks with ids t1 and t2 the output looks like
					// runTasks{v{2}e0{t1|1}e1{t2|0}}. Nothing is appended when no task is running.
					List< ScheduledTask > rt = getTasksAt( SystemInfo.getCurrentTimeMillis() );
					if ( rt != null && !rt.isEmpty() )
						{
							sb.append( "runTasks{" );
							sb.append( "v{2}" ); // Version 2

							for ( int ii = 0; ii < rt.size(); ii++ )
								{
									ScheduledTask t = rt.get( ii );
									if ( t == null )
										{
											continue;
										}

									// ii is the position in rt, so the entries are numbered in
									// list order.
									sb.append( "e" ).append( ii ).append( "{" )
											.append( t.getId() ).append( "|" )
											.append( String.valueOf( t.getState( ) ) ).append( "}" );
								}

							sb.append( "}" );
						}
				}
			catch ( Exception e )
				{
					TMCoreMediator.reportException( e );
				}
		}
}
