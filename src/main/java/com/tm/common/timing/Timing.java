package com.tm.common.timing;

import com.tm.common.Logger;

/**
 * Timing trace of the public API calls: each public method takes {@link #now()} on entry and
 * reports its class, method, an optional note and the start and end time when it returns.
 */
public class Timing {

    private static final String TAG = "NetPerform.API";

    public static long now() {
        // Wall-clock time, so a clock change between entry and return skews the reported duration.
        return System.currentTimeMillis();
    }

    public static void report(String className, String method, long start, long end) {
        report(className, method, "", start, end);
    }

    public static void report(String className, String method, String message, long start, long end) {
        // Start 1000 and end 1012 log "Foo.bar(x): 12 ms"; the single-time overloads pass the same
        // time twice and always log 0 ms.
        Logger.logDebug(TAG, className + "." + method + "(" + message + "): " + (end - start) + " ms");
    }

    /** A call without a measured duration, reported at the given time. */
    public static void report(String className, String method, long time) {
        report(className, method, "", time, time);
    }

    public static void report(String className, String method, String message, long time) {
        report(className, method, message, time, time);
    }
}
