package com.tm.t.platform;

import java.util.Date;

/**
 * Clock readings behind an interface so time can be controlled by the caller.
 */
public interface TimeProvider {
    long getElapsedRealtime();

    long getUptime();

    long getTimeNanos();

    long getBootTime();

    Date getDate();
}
