package com.tm.netprobe;

/**
 * Container for the instant and average value representations.
 */
public class ValueContainer {

    public long instantVal = 0;

    public long avgVal = 0;

    @Override
    public String toString() {
        // Debug text only.
        return "STValueContainer{" + "instantVal=" + instantVal + ", avgVal=" + avgVal + '}';
    }

}
