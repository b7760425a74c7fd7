package com.ixvoza.netperform.speedtest.result;

import com.ixvoza.netperform.speedtest.SpeedTestEnvironment;

/**
 * This is the shared base for per-task results; callers pick the concrete kind through the typed
 * getters below.
 */
public abstract class TaskResult
{

	/**
	 * Defaults to false until setValid is called.
	 */
	private boolean valid;
	private long timestamp;
	private SpeedTestEnvironment environmentStart;
	/**
	 * Either environment may be null if its setter was never called.
	 */
	private SpeedTestEnvironment environmentEnd;

	/**
	 * Retrieves the validity state of the task result.
	 * 
	 * @return The validity state
	 */
	public boolean isValid()
	{
		return this.valid;
	}

	/**
	 * Retrieves the timestamp of the entry in milliseconds.
	 * 
	 * @return The timestamp in milliseconds
	 */
	public long getTimestamp()
	{
		return this.timestamp;
	}

	/**
	 * Retrieves the environment parameters before the start of the corresponding task.
	 * 
	 * @return The SpeedTestEnvironment at the start of the task
	 */
	public SpeedTestEnvironment getEnvironmentStart()
	{
		return environmentStart;
	}

	/**
	 * Retrieves the environment parameters at the end of the corresponding task.
	 * 
	 * @return The SpeedTestEnvironment at the end of the task
	 */
	public SpeedTestEnvironment getEnvironmentEnd()
	{
		return environmentEnd;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setEnvironmentStart(SpeedTestEnvironment environmentStart)
	{
		this.environmentStart = environmentStart;
	}

	public void setEnvironmentEnd(SpeedTestEnvironment environmentEnd)
	{
		this.environmentEnd = environmentEnd;
	}

	/**
	 * This returns null when the result is not this kind, which avoids a cast that could throw.
	 */
	public DataTransferResult getDataTransferResult()
	{
		if (this instanceof DataTransferResult) return (DataTransferResult)this;

		return null;
	}

	public PingResult getPingResult()
	{
		if (this instanceof PingResult) return (PingResult)this;

		return null;
	}

	public WebsiteResult getWebsiteResult()
	{
		if (this instanceof WebsiteResult) return (WebsiteResult)this;

		return null;
	}
}
