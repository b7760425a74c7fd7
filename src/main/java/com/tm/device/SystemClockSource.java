package com.tm.device;

import android.os.SystemClock;

import java.util.Date;

/**
 * Each getter reads one system clock source directly; nothing is cached.
 */
public class SystemClockSource implements com.tm.t.platform.TimeProvider {


    @Override
    public long getElapsedRealtime() {
        return System.currentTimeMillis();
    }


    @Override
    public long getBootTime() {
        return System.nanoTime();
    }

    @Override
    public long getTimeNanos() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long getUptime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Date getDate() {
        // Built from System.currentTimeMillis, so the Date follows wall-clock time.
        return new Date(getElapsedRealtime());
    }

}
