package com.tm.concurrent;

import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;
import com.tm.network.SystemInfo;

/**
 * Collects statistics about usage and execution times of threads.
 *
 */
public class ThreadStats implements JsonBuildable {

    /**
     * Totals since creation; fill does not reset them, only the start timestamp.
     */
    int runnableCount;
    long computationTimeMs;
    int blockedCount;

    private long tsStart;
    private final String name;

    /**
     * Create new thread stats starting now
     *
     * @param name the name of the thread
     */
    ThreadStats(String name) {
        this(SystemInfo.getCurrentTimeMillis(), name);
    }

    ThreadStats(long start, String name) {
        this.tsStart = start;
        this.name = name;
    }

    /**
     * Add a recorded execution time. WARNING!!! Adding an execution time adds not only the computation time, but the
     * complete execution time.
     *
     * @param start execution start time in milliseconds see {@link SystemInfo#getCurrentTimeMillis()}
     * @param end   execution end time in milliseconds see {@link SystemInfo#getCurrentTimeMillis()}
     */
    synchronized void recordRun(long start, long end) {
        // A clock stepping backwards would give a negative duration, so such runs are dropped.
        if (end < start) {
            return;
        }
        runnableCount++;
        // Example: a run from 1000 to 1250 adds 250 ms and one to runnableCount.
        computationTimeMs += end - start;
    }

    synchronized void incrementBlocked() {
        blockedCount++;
    }

    @Override
    public synchronized void fill(JsonObject object) {
        object
                .put("name", name)
                .put("runnableCount", runnableCount)
                .put("computationTimeMs", computationTimeMs)
                .put("blockedCount", blockedCount)
                .putTimestamp("tsStart", tsStart)
                .putTimestamp("tsEnd", SystemInfo.getCurrentTimeMillis());
        // The next report covers the window from this fill onward, while counts keep accumulating.
        resetTimestamp();
    }

    private void resetTimestamp() {
        tsStart = SystemInfo.getCurrentTimeMillis();
    }

}
