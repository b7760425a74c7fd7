/*
 * Holds mobile and Wi-Fi receive and send byte counts. addCounts routes one rx/tx pair into a
 * single bearer, and UidStats.addCounters reads the fields directly.
 */
package com.tm.x.usage;

import com.tm.common.ByteFormatter;
import com.tm.common.Logger;

public class TrafficCounts implements Cloneable {

	@Override
	public Object clone() {
		// Object.clone copies the four counters field for field. Because the class implements
		// Cloneable, the path that logs and returns null is not reached.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.logDebug("RO.DataTrace", getClass().getSimpleName() + ".clone() failed: " + e.getMessage());
			return null;
		}
	}

	protected long mobileRx;
	protected long mobileTx;
	protected long wifiRx;
	protected long wifiTx;

	public TrafficCounts() {
		this.mobileRx = 0;
		this.mobileTx = 0;
		this.wifiRx = 0;
		this.wifiTx = 0;
	}
	
	public TrafficCounts(long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
		this.mobileRx = mobileRx;
		this.mobileTx = mobileTx;
		this.wifiRx = wifiRx;
		this.wifiTx = wifiTx;
	}

	/**
	 * True when any counter is nonzero, negative values included.
	 */
	protected boolean hasCounts() {
		return this.mobileRx != 0 || this.mobileTx != 0 ||
				this.wifiRx != 0 || this.wifiTx != 0;
	}

	protected void addCounts(long rx, long tx, boolean mobile) {
		if (mobile) {
			this.mobileRx += rx;
			this.mobileTx += tx;
		} else {
			this.wifiRx += rx;
			this.wifiTx += tx;
		}
	}

	@Override
	public String toString() {

		// Written as Wi-Fi rx/tx, then mobile rx/tx.
		return ByteFormatter.formatSize(wifiRx, ByteFormatter.NumberStyle.INTEGER) + "/" + ByteFormatter.formatSize(wifiTx,ByteFormatter.NumberStyle.INTEGER) + "  " +
		ByteFormatter.formatSize(mobileRx,ByteFormatter.NumberStyle.INTEGER) + "/" + ByteFormatter.formatSize(mobileTx,ByteFormatter.NumberStyle.INTEGER);
	}
}
