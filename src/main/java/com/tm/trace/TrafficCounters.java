package com.tm.trace;

/**
 * Mutable byte counters split by mobile and Wi-Fi. The fields hold, in their order, the columns
 * of the TotalTraffic table: mobile rx (mobileRx), mobile tx (mobileTx), Wi-Fi rx (wifiRx) and
 * Wi-Fi tx (wifiTx); getMobile and getWifi sum the mobile and the Wi-Fi pair.
 */
public class TrafficCounters {

	public long mobileRx = 0;
	public long mobileTx = 0;
	public long wifiRx = 0;
	public long wifiTx = 0;

	public TrafficCounters() {
	}

	public void copyFrom(TrafficCounters source) {
		mobileRx = source.mobileRx;
		mobileTx = source.mobileTx;
		wifiRx = source.wifiRx;
		wifiTx = source.wifiTx;
	}

	public void add(TrafficCounters counters) {
		mobileRx += counters.mobileRx;
		mobileTx += counters.mobileTx;
		wifiRx += counters.wifiRx;
		wifiTx += counters.wifiTx;
	}

	/**
	 * Turns absolute readings into a delta in place; no clamping, so a counter reset yields
	 * negative values.
	 */
	public void subtract(TrafficCounters oldCounters) {
		mobileRx -= oldCounters.mobileRx;
		mobileTx -= oldCounters.mobileTx;
		wifiRx -= oldCounters.wifiRx;
		wifiTx -= oldCounters.wifiTx;
	}

	public long getMobile() {
		return mobileRx + mobileTx;
	}

	public long getWifi() {
		return wifiRx + wifiTx;
	}
}
