package com.ixvoza.netperform.data;

import java.util.LinkedHashMap;

/**
 * Listener interface for top ten apps request using
 * {@link NetPerformData#requestTopTenAppsMobile} or
 * {@link NetPerformData#requestTopTenAppsWifi}.
 *
 * @see NetPerformData#requestTopTenAppsMobile
 * @see NetPerformData#requestTopTenAppsWifi
 */

public interface TopTenAppsRequestListener {
	/**
	 * Called when request has been completed successfully. If request failed,
	 * the reason can be found in {@link #onRequestFailed} method.
	 * 
	 * @param topTenApps
	 *            The mobile/wifi usage share per application. The key is the
	 *            application ID (or UID), the value is usage in percent.
	 */
	void onRequestFinished(LinkedHashMap<String, Double> topTenApps);
	
	/**
	 * Called when request failed.
	 * <p>Description of the reported failure cause:</p>
	 * <ul>
	 * <li>{@link NetPerformData.TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_MANIFEST}</li>
	 * The manifest is not declaring all necessary components to access the system resource providing usage information</p>
	 * <li>{@link NetPerformData.TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS}</li>
	 * The usage access permission is not granted in the system settings.</p>
	 * </ul>
	 * 
	 * @param reason The reason why the request was not fulfilled.
	 */
	void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason);
}
