/*
 * Holds the criteria of a delete request, read from the task JSON; TaskManager.applyDelete passes
 * them unchanged to the data collector's deleteTasks.
 */
package com.tm.task;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends ScheduledTask
{
		public String			deleteType;
		public String 			deleteName;
		public String			deleteId;
		public long 			deleteStart;
		public long				deleteEnd;
		public int				deleteState;

		/**
		 * @param json
		 */
		public DeleteTask( JSONObject json )
			{
				super( json );
		
				// Absent keys give empty strings, 0 for the times and -1 for the state. If one
				// read throws, the fields after it keep Java defaults (null or 0) and the
				// exception is reported.
				try
					{
						deleteType = json.has( "type_del" ) 			? json.getString( "type_del" ) : "";
						deleteName = json.has( "name_del" ) 			? json.getString( "name_del" ) : "";
						deleteId = json.has( "id_del" ) 				? json.getString( "id_del" ) : "";
						deleteStart = json.has( "start_long_del" ) 	? json.getLong( "start_long_del" ) : 0l;  
						deleteEnd = json.has( "end_long_del" ) 		? json.getLong( "end_long_del" ) : 0l;  
						deleteState = json.has( "state_del" ) 		? json.getInt( "state_del" ) : -1;
					}
				catch ( JSONException e )
					{
						TMCoreMediator.reportException( e );
					}
			}

	}
