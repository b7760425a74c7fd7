package com.tm.calllog;

import java.util.HashMap;

/**
 * Receives call log rows, keyed by their time stamp, once ClassifyTask has classified them.
 */
public interface CallLogCollector {

    /**
     * Keys are each row's start time in ms, so rows with the same start share one key.
     */
    void report(HashMap<Long, CallLogEntry> entries);
}
