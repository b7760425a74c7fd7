package com.tm.facetime;

import android.util.SparseArray;

/**
 * The foreground time of one app, as buckets keyed by date: how often the app was started and
 * how many seconds it was in front.
 */
public class FaceTimeEntry {

    public static class Bucket {
        public int starts;
        public int durationSeconds;
    }

    private final String name;
    private final SparseArray<Bucket> buckets = new SparseArray<>();

    public FaceTimeEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SparseArray<Bucket> getBuckets() {
        return buckets;
    }

    /**
     * Sets the bucket of the date, replacing one stored for it before.
     */
    public void putBucket(int date, int durationSeconds, int starts) {
        Bucket bucket = new Bucket();
        bucket.starts = starts;
        bucket.durationSeconds = durationSeconds;
        buckets.put(date, bucket);
    }
}
