package com.tm.common.trace;

import com.tm.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event log of a speed test; its entries go into the test's result message.
 */
public class TraceRecorder {
    /**
     * Guarded by this recorder's lock: every method is synchronized, so events may be recorded
     * from any thread.
     */
    private final List<TraceEntry> entries = new ArrayList<>();

    public synchronized void record(TraceEntry entry) {
        entries.add(entry);
    }

    /** Only a recorder that holds events has something to add to the result. */
    public synchronized boolean isEnabled() {
        return !entries.isEmpty();
    }

    public synchronized void appendTo(JsonObject out) {
        for (TraceEntry entry : entries) {
            // Each entry is added under the same key "ev", in recording order.
            out.putBuilt("ev", entry);
        }
    }
}
