/*
 * Turns a scheduled task's JSON into an AutoTestConfig: the nested auto_cfg object seeds the
 * builder, and top-level task keys supply the id, time window, location bounds and auto-start
 * flag.
 */
package com.tm.task;

import com.tm.autotest.AutoTestConfig;
import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

class AutoTestTask extends ScheduledTask
{

	/**
	 * @param json
	 */
	AutoTestTask( JSONObject json )
		{
			super( json );
			
			try
				{
					
					// Without auto_cfg no builder is made, and autoConfig stays null.
					AutoTestConfig.AutoTestConfigBuilder builder = json.has( "auto_cfg" ) ? new AutoTestConfig.AutoTestConfigBuilder( json.getJSONObject( "auto_cfg" ) ) : null;
					
					if ( builder != null )
						{
							// Missing keys fall back to -1. Auto-start is true for any non-zero
							// KEY_TASKS_AUTO_START and false when the key is absent, because
							// optInt then returns 0.
							builder.setConfigId( json.optLong( "id", -1 ) )
							.setStartTime( json.optLong( "start_long", -1 ) )
							.setDuration( json.optLong( "dur_min", -1 ) )
							.setBoundLatCenter( json.optDouble( "center_lat", -1 ) )
							.setBoundLonCenter( json.optDouble( "center_lon", -1 ) )
							.setBoundLatRadius( json.optDouble( "radius_lat", -1 ) )
							.setBoundLonRadius( json.optDouble( "radius_lon", -1 ) )
							.setAutoStart( json.optInt( "KEY_TASKS_AUTO_START" ) != 0 );
							
							autoConfig = builder.build();
						}
				}
			catch ( JSONException e )
				{
					TMCoreMediator.reportException( e );
				}
		}
	
	/**
	 * Null when auto_cfg is absent or a JSONException was reported.
	 */
	AutoTestConfig		autoConfig;
	
}
