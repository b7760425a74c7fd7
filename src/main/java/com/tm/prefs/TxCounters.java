package com.tm.prefs;

@SuppressWarnings("unused")
public class TxCounters {

	/**
	 * Plain mutable totals, persisted by AppPrefs under the tx.* keys.
	 */
	public int total,failed,success,dropped;
	
	TxCounters() {
		total = 0;
		failed= 0;
		success= 0;
		dropped= 0;
	}
	
}
