package com.tm.report;

import org.json.JSONObject;

/**
 * Outcome of sending a message to one host: the host, the error of a failed attempt and the reply
 * of an acknowledged one.
 */
public class ServerResult
{
	private String		host	= "";
	private String		error	= "";
	private JSONObject	json;

	void setHost(String host)
	{
		this.host = host;
	}

	void setResponse(JSONObject json)
	{
		this.json = json;
	}

	void setError(String error)
	{
		this.error = error;
	}

	/**
	 * @return the host the message went to
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * @return the error of the last failed attempt, empty when there was none
	 */
	public String getError()
	{
		return error;
	}

	public boolean hasJson()
	{
		return json != null;
	}

	public JSONObject getJson()
	{
		return json;
	}
}
