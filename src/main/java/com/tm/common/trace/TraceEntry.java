package com.tm.common.trace;

import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;

/**
 * One event of a speed test's event log: when it happened, what it was and its details.
 */
public class TraceEntry implements JsonBuildable {
    private final long time;
    private final String description;
    private final String details;

    public TraceEntry(long time, String description, String details) {
        this.time = time;
        this.description = description;
        this.details = details;
    }

    @Override
    public void fill(JsonObject out) {
        // The details go out under "extras". The time is written through putTimestamp, not as a
        // plain number.
        out.putTimestamp("t", time).put("desc", description).put("extras", details);
    }
}
