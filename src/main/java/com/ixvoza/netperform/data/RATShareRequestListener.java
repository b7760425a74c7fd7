package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * Receives one RATShare per day, ordered by day timestamp.
 */
public interface RATShareRequestListener {

	/**
	 * Notifies the listener about the completed request.
	 * 
	 * @param shares
	 *            Contains RATs per day.
	 */
	void onRequestFinished(TreeMap<Long, RATShare> shares);
}
