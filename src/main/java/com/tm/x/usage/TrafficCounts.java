package com.tm.x.usage;

import com.tm.common.ByteFormatter;
import com.tm.common.Logger;

public class TrafficCounts implements Cloneable {

	/**
	 * Returns null if cloning fails, so callers must check. The copy is shallow, which is enough
	 * for these long fields.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.logDebug("RO.DataTrace", getClass().getSimpleName() + ".clone() failed: " + e.getMessage());
			return null;
		}
	}

	protected long foregroundRx;
	protected long foregroundTx;
	protected long backgroundRx;
	protected long backgroundTx;

	public TrafficCounts() {
		this.foregroundRx = 0;
		this.foregroundTx = 0;
		this.backgroundRx = 0;
		this.backgroundTx = 0;
	}
	
	public TrafficCounts(long fgRx, long fgTx, long bgRx, long bgTx) {
		this.foregroundRx = fgRx;
		this.foregroundTx = fgTx;
		this.backgroundRx = bgRx;
		this.backgroundTx = bgTx;
	}

	protected boolean hasCounts() {
		return this.foregroundRx != 0 || this.foregroundTx != 0 ||
				this.backgroundRx != 0 || this.backgroundTx != 0;
	}

	protected void addCounts(long rx, long tx, boolean foreground) {
		if (foreground) {
			this.foregroundRx += rx;
			this.foregroundTx += tx;
		} else {
			this.backgroundRx += rx;
			this.backgroundTx += tx;
		}
	}

	@Override
	public String toString() {

		// Written as background rx/tx, then foreground rx/tx.
		return ByteFormatter.formatSize(backgroundRx, ByteFormatter.NumberStyle.INTEGER) + "/" + ByteFormatter.formatSize(backgroundTx,ByteFormatter.NumberStyle.INTEGER) + "  " +
		ByteFormatter.formatSize(foregroundRx,ByteFormatter.NumberStyle.INTEGER) + "/" + ByteFormatter.formatSize(foregroundTx,ByteFormatter.NumberStyle.INTEGER);
	}
}
