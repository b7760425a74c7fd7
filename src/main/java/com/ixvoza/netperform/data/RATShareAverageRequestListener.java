package com.ixvoza.netperform.data;

/**
 * Receives one RATShare holding the averages, timestamped with the start of the first day.
 */
public interface RATShareAverageRequestListener {

	/**
	 * Notifies the listener about the completed request.
	 * 
	 * @param share
	 *            Average percentages for each RAT type over the past days.
	 */
	void onRequestFinished(RATShare share);
}
