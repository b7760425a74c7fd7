/*
 * Reads a notification's text, link, tone flag and optional click action from JSON; ScheduledTask
 * builds one from its task_action object.
 */
package com.tm.task;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTask extends TypedTask
{
	public String		tickerText;
	public String		title;
	public String		summary;
	public String		content;
	public String		url;

	public boolean		playTone;
	
	public TaskAction		action;

	/**
	 * @param json
	 * @throws JSONException
	 */
	NotificationTask( JSONObject json ) throws JSONException
		{
			// TypedTask reads type first, and any JSONException here propagates to the caller.
			super( json );

			tickerText = json.has( "notif_ticker_text" ) ? json.getString( "notif_ticker_text" ) : "";  
			title = json.has( "notif_title" ) ? json.getString( "notif_title" ) : "";  
			summary = json.has( "notif_summary" ) ? json.getString( "notif_summary" ) : "";  
			content = json.has( "content" ) ? json.getString( "content" ) : "";  
			url = json.has( "url" ) ? json.getString( "url" ) : "";  

			// Only the integer 1 turns the tone on; an absent key or any other value leaves it
			// off.
			playTone = json.has( "notif_tone" ) ? json.getInt( "notif_tone" ) == 1 : false;

			// Null when the task has no notif_action.
			action = json.has( "notif_action" ) ? new TaskAction( json.getJSONObject( "notif_action" ) ) : null;
		}

}
