/*
 * Gives wall-clock, elapsed-realtime, uptime and nanosecond clocks, plus the current Date, from
 * one interface.
 */
package com.tm.t.platform;

import java.util.Date;

public interface TimeProvider {
    long getCurrentTimeMillis();

    long getElapsedRealtime();

    long getUptimeMillis();

    long getNanoTime();

    Date getDate();
}
