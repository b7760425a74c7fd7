/*
 * Accumulates how many seconds were spent at each dBm value within one day of the year, and writes
 * the totals as dt{time} followed by e{dbm|seconds} entries. The day is fixed at creation.
 * Elements ending on another day are dropped, so each day needs a new histogram. getQuality grades
 * how the recorded time is spread across buckets.
 */
package com.tm.signal;

import com.tm.common.DateUtil;
import com.tm.network.SystemInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SignalHistogram {

    private long lastUpdate;

    private int timeBucket;

    HashMap<Integer, Integer> counts;

    public SignalHistogram() {
        counts = new HashMap<>(32);
        timeBucket = DateUtil.dayOfYear(SystemInfo.getCurrentTimeMillis());
    }

    /**
     * Adds the duration to the bucket for dbm directly, skipping the day check and the
     * invalid-value pooling that addElement applies.
     */
    public void addValue(int dbm, int duration, long timestamp) {
        Integer key = dbm;
        Integer existing = counts.get(key);
        lastUpdate = timestamp;
        if (existing != null) {
            Integer val = existing + duration;
            counts.put(key, val);
        } else {
            Integer val = duration;
            counts.put(dbm, val);
        }
    }

    public void addElement(HistogramElement element) {
        if (element == null || element.getSignal() == null) {
            return;
        }

        if (hasPeriodChanged(element.getEndTime())) {
            // element belongs to another period
            return;
        }

        Integer key = element.getSignal().getDbm();

        // Readings with the 99 sentinel are pooled under key -1.
        if (element.getSignal().isInvalid()) {
            key = -1;
        }

        Integer existing = counts.get(key);
        lastUpdate = element.getEndTime();
        int val = element.getDurationSeconds();

        if (existing != null) {
            Integer value = existing + val;
            counts.put(key, value);
        } else {
            Integer value = val;
            counts.put(key, value);
        }
    }

    void appendHistogram(StringBuilder sb) {
        sb.append("dt{").append(DateUtil.formatTimestamp(lastUpdate)).append("}");
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            sb.append("e{");
            sb.append(entry.getKey()).append("|").append(entry.getValue());
            sb.append("}");
        }
    }

    /**
     * Returns 3 when the total is below 300. Otherwise, if one bucket holds over 95% of the total,
     * it returns 5 when the total exceeds 1,800 and 0 if not; else it returns 1. For example,
     * 1,000 s with 960 s in one bucket is 96% and under 1,800, so the result is 0.
     */
    int getQuality() {
        if (counts == null) {
            //missing values
            return 2;
        }
        Collection<Integer> values = counts.values();
        double totalTime = 0;
        for (Integer value : values) {
            totalTime += (double) value;
        }
        if (totalTime < 5 * 60) {
            //not enough data to classify
            return 3;
        }
        for (Integer value : values) {
            if (totalTime > 0 && (((value * 100.0) / totalTime) > 95d)) {
                //strong hint: only single signal strength detected
                if (totalTime > 30 * 60) {
                    return 5;
                }
                return 0;
            }
        }
        return 1;
    }

    /**
     * Compares day-of-year numbers only; the year is not part of the check.
     */
    boolean hasPeriodChanged(long time) {
        return timeBucket != DateUtil.dayOfYear(time);
    }
}
