/*
 * Mutable holder for one battery reading, filled through chained setters that each return this;
 * the level, status and scale setters ignore out-of-range input and keep the previous value or
 * default.
 */
package com.ixvoza.netperform.data;

import android.os.BatteryManager;

public class BatteryUsageInfo {

    private long timestamp = 0L;
    private int level = 0;
    private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Stays 100 unless setScale gets a positive value, so scale is never zero or negative.
     */
    private int scale = 100;

    public int getLevel() {
        return level;
    }

    public BatteryUsageInfo setLevel(int level) {
        // Negative input is ignored: setLevel(-1) on a new object leaves level at 0.
        if (level >= 0) {
            this.level = level;
        }
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BatteryUsageInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public BatteryUsageInfo setStatus(int status) {
        if (status > 0) {
            this.status = status;
        }
        return this;
    }

    public int getScale() {
        return scale;
    }

    public BatteryUsageInfo setScale(int scale) {
        if (scale > 0) {
            this.scale = scale;
        }
        return this;
    }
}
