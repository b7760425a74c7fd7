/*
 * Extracts a device model and DSL upstream and downstream rates from an HTTP response body by
 * plain text search. Each value is the trimmed text between a fixed key and the next </p> after
 * it.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

import com.tm.config.TMCoreMediator;

public class HttpQueryResult extends QueryResult {
	public HttpQueryResult(WifiInfo wifiInfo) {
		super(wifiInfo);
		queryType = QueryType.HTTP_QUERY;
	}

	/**
	 * Returns true if any of the three keys occurs, even when its value cannot be cut out. Null or
	 * empty input returns false, but is still stored in response. A parse failure reports the
	 * exception and returns false, and fields set earlier in the call keep their new values.
	 */
	@Override
	public boolean parseResponse(String response) {
		boolean result = false;
		this.response = response;

		if (response != null && response.length() > 0) {
			try {
				final String deviceModelKey = "IAD.1.EasyBox.1.HardwareVersion:";
				final String deviceModelDelimiter = "</p>";
				final int deviceModelIndex = response.indexOf(deviceModelKey);
				// When the key is absent, indexOf gets -1 as its start, which String treats as 0.
				// That is why the check below also requires a non-negative key index.
				final int deviceModelDelimiterIndex = response.indexOf(deviceModelDelimiter, deviceModelIndex);
				result |= deviceModelIndex >= 0;
				// deviceModel
				if (deviceModelDelimiterIndex > deviceModelIndex && deviceModelIndex >= 0) {
					deviceModel = response.substring(deviceModelIndex + deviceModelKey.length(), deviceModelDelimiterIndex)
							.trim();
				}
				final String uplinkBitrateKey = "IAD.1.DSLBandwidth.1.UpStream:";
				final String uplinkBitrateDelimiter = "</p>";
				final int uplinkBitrateIndex = response.indexOf(uplinkBitrateKey);
				final int uplinkBitrateDelimiterIndex = response.indexOf(uplinkBitrateDelimiter, uplinkBitrateIndex);
				result |= uplinkBitrateIndex >= 0;
				if (uplinkBitrateDelimiterIndex > uplinkBitrateIndex && uplinkBitrateIndex >= 0) {
					// The number is multiplied by 1000, so "1024" stores 1024000. Non-numeric text
					// throws and is handled in the catch.
					uplinkBitrate = Long.parseLong(response.substring(uplinkBitrateIndex + uplinkBitrateKey.length(),
							uplinkBitrateDelimiterIndex).trim()) * 1000;
				}
				final String downlinkBitrateKey = "IAD.1.DSLBandwidth.1.DownStream:";
				final String downlinkBitrateDelimiter = "</p>";
				final int downlinkBitrateIndex = response.indexOf(downlinkBitrateKey);
				final int downlinkBitrateDelimiterIndex = response.indexOf(downlinkBitrateDelimiter, downlinkBitrateIndex);
				result |= downlinkBitrateIndex >= 0;
				if (downlinkBitrateDelimiterIndex > downlinkBitrateIndex && downlinkBitrateIndex >= 0) {
					downlinkBitrate = Long.parseLong(response.substring(downlinkBitrateIndex + downlinkBitrateKey.length(),
							downlinkBitrateDelimiterIndex).trim()) * 1000;
				}
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
				result = false;
			}
		}
		return result;
	}


}
