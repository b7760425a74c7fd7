/*
 * Accumulates received and transmitted bytes split into Wi-Fi and mobile, using -1 in a field to
 * mean that nothing has been added yet. The getters map that marker to 0, so the totals never
 * include it.
 */
package com.tm.system;

public class TrafficCounters {

    public long wifiRx;

    public long wifiTx;

    public long mobileRx;

    public long mobileTx;

    public TrafficCounters() {
        reset();
    }

    public void reset() {
        wifiRx = -1;
        wifiTx = -1;
        mobileRx = -1;
        mobileTx = -1;
    }

    /**
     * Negative inputs are skipped, and the first non-negative value replaces the -1 marker instead
     * of adding to it. For example, addWifiTraffic(100, 50) then addWifiTraffic(20, -1) gives
     * wifiRx 120 and wifiTx 50.
     */
    public void addWifiTraffic(final long rx, final long tx) {
        if (rx >= 0) {
            if (wifiRx >= 0) {
                wifiRx += rx;
            } else {
                wifiRx = rx;
            }
        }
        if (tx >= 0) {
            if (wifiTx >= 0) {
                wifiTx += tx;
            } else {
                wifiTx = tx;
            }
        }
    }

    public void addMobileTraffic(final long rx, final long tx) {
        if (rx >= 0) {
            if (mobileRx >= 0) {
                mobileRx += rx;
            } else {
                mobileRx = rx;
            }
        }
        if (tx >= 0) {
            if (mobileTx >= 0) {
                mobileTx += tx;
            } else {
                mobileTx = tx;
            }
        }
    }

    public long getWifiRx() {
        return wifiRx < 0 ? 0 : wifiRx;
    }

    public long getWifiTx() {
        return wifiTx < 0 ? 0 : wifiTx;
    }

    public long getMobileRx() {
        return mobileRx < 0 ? 0 : mobileRx;
    }

    public long getMobileTx() {
        return mobileTx < 0 ? 0 : mobileTx;
    }

    /**
     * Uses the clamped getters; for example, wifiRx -1 and mobileRx 300 give 300.
     */
    public long getTotalRx() {
        return getWifiRx() + getMobileRx();
    }

    public long getTotalTx() {
        return getWifiTx() + getMobileTx();
    }

}
