/*
 * Reads a UPnP reply as plain text and extracts the server header, device model, error code and
 * description, WAN access type, maximum upstream and downstream bit rates and physical link
 * status. Each value is the trimmed text between a start key and the first end key after it. The
 * header and the model both end at CONNECTION. Fields whose keys are not found keep their
 * defaults.
 */
package com.tm.v.query;

import android.net.wifi.WifiInfo;

import com.tm.config.TMCoreMediator;

public class UpnpQueryResult extends QueryResult {
	private String accessType = "";
	private String physicalLinkStatus = "";
	private String serverHeader = "";
	private int errorCode = -1;
	private String errorDescription = "";

	/**
	 * Evaluated when the object is built, after errorCode is set to -1, so it starts out false.
	 */
	private boolean errorCodePresent = errorCode != -1;

	public UpnpQueryResult(WifiInfo wifiInfo) {
		super(wifiInfo);
		queryType = QueryType.UPNP_QUERY;
	}

	/**
	 * Returns true if any of the seven start keys occurs, even when its end key is missing. Null
	 * or empty input returns false, but is still stored in response. A number that fails to parse
	 * reports the exception and returns false, and fields set earlier in the call keep their
	 * values.
	 */
	@Override
	public boolean parseResponse(String response) {
		boolean result = false;
		this.response = response;

		if (response != null && response.length() > 0) {
			try {
				final String serverHeaderKey = "SERVER:";
				final String serverHeaderDelimiter = "CONNECTION";
				final int serverHeaderIndex = response.indexOf(serverHeaderKey);
				// With the key missing, indexOf receives -1, which is treated as 0. The guard
				// below therefore checks the key index as well as the order of the two indexes.
				final int serverHeaderDelimiterIndex = response.indexOf(serverHeaderDelimiter, serverHeaderIndex);
				if (serverHeaderDelimiterIndex > serverHeaderIndex && serverHeaderIndex >= 0) {
					serverHeader = response.substring(serverHeaderIndex + serverHeaderKey.length(), serverHeaderDelimiterIndex).trim();
				}
				result |= serverHeaderIndex >= 0;

				// The search starts at the first UPnP/1.0 anywhere in the text. For example,
				// "SERVER: Linux UPnP/1.0 Router CONNECTION" gives the header "Linux UPnP/1.0
				// Router" and the model "Router".
				final String deviceModelKey = "UPnP/1.0";
				final String deviceModelDelimiter = "CONNECTION";
				final int deviceModelIndex = response.indexOf(deviceModelKey);
				final int deviceModelDelimiterIndex = response.indexOf(deviceModelDelimiter, deviceModelIndex);

				if (deviceModelDelimiterIndex > deviceModelIndex && deviceModelIndex >= 0) {
					deviceModel = response.substring(deviceModelIndex + deviceModelKey.length(), deviceModelDelimiterIndex).trim();
				}
				result |= deviceModelIndex >= 0;

				final String errorCodeKey = "<errorCode>";
				final String errorCodeDelimiter = "</errorCode>";
				final int errorCodeIndex = response.indexOf(errorCodeKey);
				final int errorCodeDelimiterIndex = response.indexOf(errorCodeDelimiter, errorCodeIndex);

				if (errorCodeDelimiterIndex > errorCodeIndex && errorCodeIndex >= 0) {
					errorCode = Integer.parseInt(response.substring(errorCodeIndex + errorCodeKey.length(), errorCodeDelimiterIndex).trim());
					// A parsed negative code leaves errorCodePresent false, while 0 or above sets
					// it true.
					errorCodePresent = errorCode >= 0;
				}
				result |= errorCodeIndex >= 0;

				final String errorDescriptionKey = "<errorDescription>";
				final String errorDescriptionDelimiter = "</errorDescription>";
				final int errorDescriptionIndex = response.indexOf(errorDescriptionKey);
				final int errorDescriptionDelimiterIndex = response.indexOf(errorDescriptionDelimiter, errorDescriptionIndex);

				if (errorDescriptionDelimiterIndex > errorDescriptionIndex && errorDescriptionIndex >= 0) {
					errorDescription = response.substring(errorDescriptionIndex + errorDescriptionKey.length(), errorDescriptionDelimiterIndex).trim();
				}
				result |= errorDescriptionIndex >= 0;

				final String accessTypeKey = "<NewWANAccessType>";
				final String accessTypeDelimiter = "</NewWANAccessType>";
				final int accessTypeIndex = response.indexOf(accessTypeKey);
				final int accessTypeDelimiterIndex = response.indexOf(accessTypeDelimiter, accessTypeIndex);

				if (accessTypeDelimiterIndex > accessTypeIndex && accessTypeIndex >= 0) {
					accessType = response.substring(accessTypeIndex + accessTypeKey.length(), accessTypeDelimiterIndex).trim();
				}
				result |= accessTypeIndex >= 0;

				final String uplinkBitrateKey = "<NewLayer1UpstreamMaxBitRate>";
				final String uplinkBitrateDelimiter = "</NewLayer1UpstreamMaxBitRate>";
				final int uplinkBitrateIndex = response.indexOf(uplinkBitrateKey);
				final int uplinkBitrateDelimiterIndex = response.indexOf(uplinkBitrateDelimiter, uplinkBitrateIndex);

				if (uplinkBitrateDelimiterIndex > uplinkBitrateIndex && uplinkBitrateIndex >= 0) {
					// The rate is stored as found, without the factor of 1000 used in the HTTP
					// result.
					uplinkBitrate = Long.parseLong(response.substring(uplinkBitrateIndex + uplinkBitrateKey.length(), uplinkBitrateDelimiterIndex)
							.trim());
				}
				result |= uplinkBitrateIndex >= 0;

				final String downlinkBitrateKey = "<NewLayer1DownstreamMaxBitRate>";
				final String downlinkBitrateDelimiter = "</NewLayer1DownstreamMaxBitRate>";
				final int downlinkBitrateIndex = response.indexOf(downlinkBitrateKey);
				final int downlinkBitrateDelimiterIndex = response.indexOf(downlinkBitrateDelimiter, downlinkBitrateIndex);
				if (downlinkBitrateDelimiterIndex > downlinkBitrateIndex && downlinkBitrateIndex >= 0) {
					downlinkBitrate = Long.parseLong(response.substring(downlinkBitrateIndex + downlinkBitrateKey.length(), downlinkBitrateDelimiterIndex)
							.trim());
				}
				result |= downlinkBitrateIndex >= 0;

				final String physicalLinkStatusKey = "<NewPhysicalLinkStatus>";
				final String physicalLinkStatusDelimiter = "</NewPhysicalLinkStatus>";
				final int physicalLinkStatusIndex = response.indexOf(physicalLinkStatusKey);
				final int physicalLinkStatusDelimiterIndex = response.indexOf(physicalLinkStatusDelimiter, physicalLinkStatusIndex);
				if (physicalLinkStatusDelimiterIndex > physicalLinkStatusIndex && physicalLinkStatusIndex >= 0) {
					physicalLinkStatus = response.substring(physicalLinkStatusIndex + physicalLinkStatusKey.length(),
							physicalLinkStatusDelimiterIndex).trim();
				}
				result |= physicalLinkStatusIndex >= 0;
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
				result = false;
			}
		}
		return result;
	}
}
