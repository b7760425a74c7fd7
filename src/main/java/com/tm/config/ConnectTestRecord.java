/*
 * Holds the results of one connection test: the target URL and server, outcome codes, timing,
 * attempts, and the radio and location context at the time. Code in this package fills the
 * package-private fields directly. The getters expose only some of the fields, with a few under
 * different names.
 */
package com.tm.config;

import com.tm.cell.CellState;

public final class ConnectTestRecord
{
	/**
	 * Allocated together with the record, so getCellLocation returns an object even when no cell
	 * data has been filled in.
	 */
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
	String networkName;
	int radioType;
	int signalLevel;
	long coords;
	int accuracy;
	String provider;
	int timeoutMsAlt;
	int stateBefore;
	int stateAfter;
	int packetCount;
	int networkType;

	public long getTimestamp()
	{
		return timestamp;
	}

	public CellState getCellLocation()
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

	/**
	 * The delay reported here is the durationMs field; there is no separate delay field.
	 */
	public int getDelay()
	{
		return durationMs;
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Returns httpCode. resultCode and errorCode are separate fields with their own getters.
	 */
	public int getResponseCode()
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

	public String getOperator()
	{
		return networkName;
	}

	/** Radio type of the serving cell, 0 without one. */
	public int getNetworkType()
	{
		return radioType;
	}

	/** Latitude and longitude packed by DataCodec.packCoordinates, 0 without a location. */
	public long getLocationCode()
	{
		return coords;
	}

	public int getSignal()
	{
		return signalLevel;
	}

	/** Network subtype when the test started, -1 for Wi-Fi. */
	public int getNetworkTypePre()
	{
		return networkType;
	}
}
