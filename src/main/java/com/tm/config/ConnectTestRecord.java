package com.tm.config;

import com.tm.cell.CellState;

/**
 * Only code in com.tm.config can set these package-private fields; elsewhere the record is read
 * through its getters. cellState starts as a new CellState, not null.
 */
public final class ConnectTestRecord
{
	CellState cellState = new CellState();
	String url;
	String serverName;
	int type;
	int attempts;
	int resultCode;
	int errorCode;
	int status;
	int callCount;
	int durationMs;
	long startTime;
	long timestamp;
	int httpCode;
	String message;
	int flags;
	int retries;
	int bytesSent;

	public long getTimestamp()
	{
		return timestamp;
	}

	public CellState getCellState()
	{
		return cellState;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getUrl()
	{
		return url;
	}

	public int getDurationMs()
	{
		return durationMs;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public int getHttpCode()
	{
		return httpCode;
	}

	public int getAttempts()
	{
		return attempts;
	}

	public int getBytesSent()
	{
		return bytesSent;
	}
}
