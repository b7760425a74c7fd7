/*
 * Base for router query results: it holds the raw response plus the device model and link rates
 * that subclasses fill in. Its parseResponse returns false unless a subclass overrides it.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

public class QueryResult {
	String deviceModel = "";
	public String response = "";
	long uplinkBitrate = 0L;
	long downlinkBitrate = 0L;

	QueryType queryType;
	private WifiInfo wifiInfo = null;

	public boolean parseResponse(String response){
		return false;
	}

	public enum QueryType {
		UPNP_QUERY, HTTP_QUERY
	}

	QueryResult(WifiInfo wifiInfo) {
		this.wifiInfo = wifiInfo;
	}

	@Override
	public String toString() {
		return "STIADQueryResult{" +
				"deviceModel='" + deviceModel + '\'' +
				", response='" + response + '\'' +
				", uplinkBitrate=" + uplinkBitrate +
				", downlinkBitrate=" + downlinkBitrate +
				", queryType=" + queryType +
				", wifiInfo=" + wifiInfo +
				'}';
	}

}
