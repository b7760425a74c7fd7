/*
 * Per-uid byte totals split into mobile and Wi-Fi, receive and send. They are filled from usage
 * buckets, other UidStats or TrafficCounts. Subtraction can leave negative counters, which
 * clampNegative resets to zero.
 */
package com.tm.x.usage;

public class UidStats {
	
	private final int uid;
	private final boolean flagged;
	private long mobileRx;
	private long mobileTx;
	private long wifiRx;
	private long wifiTx;
	private boolean active;
	
	public UidStats(int uid, boolean flagged, boolean active) {
		this.mobileRx = 0;
		this.mobileTx = 0;
		this.wifiRx = 0;
		this.wifiTx = 0;
		this.uid = uid;
		this.flagged = flagged;
		this.active = active;
	}
	
	public int getUid() {
		return uid;
	}
	
	public boolean isFlagged() {
		return flagged;
	}	
	
	/**
	 * Uses the clamped getters, so a bucket's negative counts add nothing; the bucket's mobile
	 * flag picks the pair.
	 */
	void addRecord(UsageBucket b) {
		if (b.mobile) {
			mobileRx += b.getRxBytes();
			mobileTx += b.getTxBytes();
		} else {
			wifiRx += b.getRxBytes();
			wifiTx += b.getTxBytes();
		}
	}
	
	/**
	 * Copies only the four counters; uid and flags keep their own values.
	 */
	public void copyFrom(UidStats stats) {
		mobileRx = stats.mobileRx;
		mobileTx = stats.mobileTx;
		
		wifiRx = stats.wifiRx;
		wifiTx = stats.wifiTx;
	}
	
	void add(UidStats stats) {
		mobileRx += stats.mobileRx;
		mobileTx += stats.mobileTx;
		
		wifiRx += stats.wifiRx;
		wifiTx += stats.wifiTx;
	}
	
	/**
	 * Can drive counters below zero: mobileRx 100 minus 150 gives -50, which clampNegative turns
	 * into 0.
	 */
	void subtract(UidStats stats) {
		mobileRx -= stats.mobileRx;
		mobileTx -= stats.mobileTx;
		
		wifiRx -= stats.wifiRx;
		wifiTx -= stats.wifiTx;
	}
	
	/**
	 * Adds the mobile and Wi-Fi counts.
	 */
	void addCounters(TrafficCounts c) {
		mobileRx += c.mobileRx;
		mobileTx += c.mobileTx;
		
		wifiRx += c.wifiRx;
		wifiTx += c.wifiTx;
	}
	
	void clampNegative() {		
		
		if (mobileRx < 0) {
			mobileRx = 0;
		}
		
		if (mobileTx < 0) {
			mobileTx = 0;
		}
		
		if (wifiRx < 0) {
			wifiRx = 0;
		}
		
		if (wifiTx < 0) {
			wifiTx = 0;
		}
	}
	
	public long getMobileRx() {
		return mobileRx;
	}
	
	public void addMobileRx(long bytes) {
		mobileRx += bytes;
	}
	
	public long getMobileTx() {
		return mobileTx;
	}
	
	public void addMobileTx(long bytes) {
		mobileTx += bytes;
	}
	
	public long getWifiRx() {
		return wifiRx;
	}
	
	public void addWifiRx(long bytes) {
		wifiRx += bytes;
	}
	
	public long getWifiTx() {
		return wifiTx;
	}
	
	public void addWifiTx(long bytes) {
		wifiTx += bytes;
	}
	
	public long getWifiTotal() {
		return wifiRx + wifiTx;
	}
	
	public long getMobileTotal() {
		return mobileRx + mobileTx;
	}
}
