/*
 * Base for task parts that carry a type string, read from the JSON key type and empty when that
 * key is absent.
 */
package com.tm.task;

import org.json.JSONException;
import org.json.JSONObject;

public class TypedTask
{
	public String	type;

	/**
	 * @param json
	 * @throws JSONException
	 */
	TypedTask( JSONObject json ) throws JSONException
		{
			type = json.has( "type" ) ? json.getString( "type" ) : "";
		}

}
