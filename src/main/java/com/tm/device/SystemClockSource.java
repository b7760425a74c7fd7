/*
 * Exposes wall-clock, monotonic nanosecond, uptime and elapsed-realtime readings from System and
 * SystemClock behind the time provider interface; getDate wraps the current wall-clock
 * milliseconds.
 */
package com.tm.device;

import android.os.SystemClock;

import java.util.Date;

public class SystemClockSource implements com.tm.t.platform.TimeProvider {


    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }


    @Override
    public long getNanoTime() {
        return System.nanoTime();
    }

    @Override
    public long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Date getDate() {
        return new Date(getCurrentTimeMillis());
    }

}
