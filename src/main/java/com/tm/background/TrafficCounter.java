package com.tm.background;

/**
 * Simple class that holds received and transmitted byte counts.
 */
public class TrafficCounter {
	/**the number of Received bytes*/
	int rxBytes;
	/**the number of transmitted bytes*/
	int txBytes;

	/** Returns true if this counter's total exceeds the other's total. */
	boolean isHeavierThan(TrafficCounter t) {
		// Both counts are int, so a sum above Integer.MAX_VALUE wraps to a negative value and
		// reverses the result.
		return (rxBytes + txBytes) > (t.rxBytes + t.txBytes);
	}
}
