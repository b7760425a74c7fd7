/*
 * Describes debug traces as a report source with tag DbgT and version v{1}, and it supplies no
 * metadata.
 */
package com.tm.trace;

import com.tm.config.ReportSource;

import java.util.HashMap;

/**
 * This class contains the configuration for debug traces
 */
public class DebugTraceConfig implements ReportSource {

    private final String traceKey = "RO.DEBUG.TRACE";

    private static DebugTraceConfig instance;
    private boolean enabled = false;
    private HashMap<String, Integer> counters = new HashMap<String, Integer>();
    private final int maxEntries = 10;

    public static DebugTraceConfig getInstance() {
        // Creates the instance on the first call and returns that same object on every later call.
        if (instance == null) {
            instance = new DebugTraceConfig();
        }
        return instance;
    }

    @Override
    public String getVersion() {
        return "v{1}";
    }

    @Override
    public MessageHeader getMetadata() {
        return null;
    }

    @Override
    public String getTag() {
        return "DbgT";
    }
}
