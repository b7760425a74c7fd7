/*
 * Mutable holder for the four transmission counters that AppPrefs loads and saves.
 */
package com.tm.prefs;

@SuppressWarnings("unused")
public class TxCounters {

	public int sequenceNumber,failedCount,sentCount,droppedCount;
	
	TxCounters() {
		sequenceNumber = 0;
		failedCount= 0;
		sentCount= 0;
		droppedCount= 0;
	}
	
}
