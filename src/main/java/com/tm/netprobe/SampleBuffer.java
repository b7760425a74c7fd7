package com.tm.netprobe;

/**
 * Simple buffer of start and end times. Keep a set of timestamps.
 */
public final class SampleBuffer {

    /**
     * Both arrays are fixed at the constructor size; count says how many leading entries hold
     * samples and is set by the caller, not checked against size.
     */
    private long[] startValues;

    private long[] endValues;

    private int count;

    public SampleBuffer(int size) {
        startValues = new long[size];

        endValues = new long[size];
    }

    public long[] getStartValues() {
        return startValues;
    }

    public long[] getEndValues() {
        return endValues;
    }

    public int getCount() {
        return count;
    }

    /**
     * Sets the number captured samples.
     *
     * @param count total samples
     * @return itself
     */
    public SampleBuffer setCount(int count) {
        this.count = count;

        return this;
    }
}
