/*
 * Adds up bytes per network class and reports each class as a percentage of the total, rounded by
 * StatisticsProvider.roundToHundredths.
 */
package com.tm.config;

import com.tm.networktype.NetworkTypeResolver;

/**
 * Counts data usage based on network class types. Calculates percentages.
 */
public class DataUsageCounter {

	private long	totalBytes	= 0;
	private long	bytes2G		= 0;
	private long	bytes3G		= 0;
	private long	bytes4G		= 0;
	private long	bytesWifi	= 0;

	/**
	 * Adds network data used for the given network class
	 */
	public void addBytes(NetworkTypeResolver.NetworkClass networkClass, long bytes) {
		// UNKNOWN traffic is dropped from the total as well, so percentages cover known classes
		// only. Classes missing from the switch still add to the total.
		if (networkClass == NetworkTypeResolver.NetworkClass.UNKNOWN) {
			return;
		}
		totalBytes += bytes;
		switch (networkClass) {
			case CLASS_2G:
				bytes2G += bytes;
				break;
			case CLASS_3G:
				bytes3G += bytes;
				break;
			case CLASS_4G:
				bytes4G += bytes;
				break;
			case CLASS_WIFI:
				bytesWifi += bytes;
				break;
			default:
				;
		}
	}

	private double percentOf(final double bytes) {
		// Returns -1 when nothing has been counted. Example: 250 bytes on 2G and 750 on WiFi give
		// 2G 25.0 and WiFi 75.0.
		if (totalBytes > 0) {
			return StatisticsProvider.roundToHundredths((bytes * 100 / totalBytes));
		} else {
			return -1;
		}
	}

	public double percent2G() {
		return percentOf(bytes2G);
	}

	public double percent3G() {
		return percentOf(bytes3G);
	}

	public double percent4G() {
		return percentOf(bytes4G);
	}

	public double percentWifi() {
		return percentOf(bytesWifi);
	}
}
