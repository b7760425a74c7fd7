package com.ixvoza.netperform.speedtest.history;

import com.tm.network.SystemInfo;
import com.tm.v.speedtest.SpeedTestResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

/**
 * Represents a single speed test entry.
 */

public class SpeedTestEntry
{

	/**
	 * Defines the possible network types.
	 */
	public enum NetworkType
	{
		/**
		 * Mobile network.
		 */
		MOBILE(0),

		/**
		 * Wifi network.
		 */
		WIFI(1);

		/**
		 * These codes are what getNetworkType uses to sort, so MOBILE (0) sorts after WIFI (1)
		 * under the descending order.
		 */
		private int code = 0;

		NetworkType(int code)
		{
			this.code = code;
		}

		int getCode()
		{
			return this.code;
		}

		private static NetworkType fromInteger(int type)
		{
			switch (type)
			{
			case 0:
				return MOBILE;
			case 1:
				return WIFI;
			// Any code other than 0 is read as WIFI.
			default:
				return WIFI;
			}
		}
	}

	/**
	 * Every getter delegates to this one stored result, so an entry only ever shows the data it
	 * wraps.
	 */
	private SpeedTestResult entryData;

	/**
	 * Constructs a new empty {@link SpeedTestEntry}.
	 */
	public SpeedTestEntry()
	{
		// A new empty entry is stamped with the current time, so getTime is never zero for it.
		this.entryData = new SpeedTestResult(SystemInfo.getCurrentTimeMillis());
	}

	SpeedTestEntry(SpeedTestResult sourceData)
	{
		this.entryData = sourceData;
	}

	/**
	 * Retrieves the total downlink throughput of the speed test entry as kilo-bits per seconds.
	 * 
	 * @return The downlink throughput
	 */
	public int getDownlinkThroughput()
	{
		return this.entryData.getDownlinkThroughput();
	}

	/**
	 * Retrieves the total uplink throughput of the speed test entry as kilo-bits per seconds.
	 * 
	 * @return The uplink throughput
	 */
	public int getUplinkThroughput()
	{
		return this.entryData.getUplinkThroughput();
	}

	/**
	 * Retrieves the throughput calculation method which has been used to determine the average throughput values.
	 * 
	 * @return The {@link ThroughputCalculationMethod} which has been used to determine the average throughput values
	 */
	public ThroughputCalculationMethod getThroughputCalculationMethod()
	{
		return this.entryData.getCalculationMethod();
	}

	/**
	 * Retrieves the network type associated with the speed test entry.
	 * 
	 * @return The network type
	 */
	public NetworkType getNetworkType()
	{
		return NetworkType.fromInteger(this.entryData.getNetworkType());
	}

	/**
	 * Retrieves the network sub-type associated with the speed test entry.
	 * 
	 * @return The network sub-type
	 */
	public int getNetworkSubType()
	{
		return this.entryData.getNetworkSubtype();
	}

	/**
	 * Retrieves the network provider associated with the speed test entry.
	 * 
	 * @return The network provider
	 */
	public String getNetworkProvider()
	{
		return this.entryData.getNetworkName();
	}

	/**
	 * Retrieves the timestamp of the speed test entry in milliseconds.
	 * 
	 * @return The timestamp in milliseconds
	 */
	public long getTime()
	{
		return this.entryData.getTimestamp();
	}

	/**
	 * Retrieves the Longitude value of the speed test entry location.
	 * 
	 * @return The Longitude value of the speed test entry location
	 */
	public double getLongitude()
	{
		return this.entryData.getLongitude();
	}

	/**
	 * Retrieves the Latitude value of the speed test entry location.
	 * 
	 * @return The Latitude value of the speed test entry location
	 */
	public double getLatitude()
	{
		return this.entryData.getLatitude();
	}

	/**
	 * Indicates whether a location is associated with the speed test entry.
	 * 
	 * @return True if both latitude and longitude are non-zero
	 */
	public boolean hasLocation()
	{
		// Zero means "no location", so a real coordinate of exactly 0 on either axis counts as no
		// location.
		return this.entryData.getLatitude() != 0 && this.entryData.getLongitude() != 0;
	}

	/**
	 * Retrieves the minimum ICMP ping result that was observed during the test execution.
	 *
	 * @return the minimum ICMP ping result
	 */
	public double getICMPPingMin()
	{
		return this.entryData.getIcmpPingMin();
	}

	/**
	 * Retrieves the minimum HTTP ping result that was observed during the test execution.
	 *
	 * @return the minimum HTTP ping result
	 */
	public double getHttpPingMin()
	{
		return this.entryData.getHttpPingMin();
	}

	/**
	 * Retrieves the minimum ping result that was observed during the test execution.
	 *
	 * @return the minimum ping result
	 */
	public double getPingMin()
	{
		return this.entryData.getIcmpPingMin();
	}

	/**
	 * Retrieves the website loading time that was observed during the test execution.
	 *
	 * @return the website loading time in seconds, or 0 if none is available
	 */
	public double getWebsiteLoadingTimeSeconds()
	{
		// The load time is in milliseconds; 2500 gives 2.5 seconds. Dividing by a float rounds
		// to float precision before the value is widened to double.
		return this.entryData.getWebsiteLoadTime() <= 0 ? 0.0 : this.entryData.getWebsiteLoadTime() / 1000f;
	}

	/**
	 * The history class uses this to pass the wrapped result to ResultHistory.
	 */
	SpeedTestResult getEntryData()
	{
		return this.entryData;
	}
}
