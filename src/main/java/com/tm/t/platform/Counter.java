package com.tm.t.platform;

/**
 * Records three counts at once and exposes a single count.
 */
public interface Counter {
    void recordCounts(int first, int second, int third);

    int getCount();
}
