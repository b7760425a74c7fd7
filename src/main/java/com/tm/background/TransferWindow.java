package com.tm.background;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects consecutive samples that belong to the same episode of data
 * transfer. A finished episode of at least three samples is handed to a
 * {@link ThroughputAnalyzer}; otherwise the window is reset.
 */
public class TransferWindow {

    Direction direction;
    ArrayList<TrafficSample> window;
    private UidUsageCollector analyzer;
    private String tag;

    enum Direction {
        UNKNOWN, DOWNLOAD, UPLOAD
    }

    TransferWindow(String tag) {
        this.tag = tag;
        this.direction = Direction.UNKNOWN;
        this.window = new ArrayList<TrafficSample>();
        this.analyzer = new UidUsageCollector();
    }

    /* Refresh the list of apps whose usage is tracked */
    void flushUsage() {
        analyzer.refresh();
    }
    
    public void addSample(TrafficSample sample) {
        if (this.window.isEmpty()) {
            this.window.add(sample);
            return;
        }
        TrafficSample last = this.window.get(this.window.size() - 1);
        /* The direction is fixed by the first pair of samples */
        if (this.direction == Direction.UNKNOWN) {
            // The direction compares the new sample against the previous one, so it reflects the
            // first pair.
            this.direction = directionOf(sample, last);
        }
        /* Network state match */
        if (sameDirection(sample, last, this.direction) && isBurst(sample, last)
                && sameNetwork(sample, last) && sameCell(sample, last)
                && sameSignal(sample, last) && sameLink(sample, last)
                && sameRadio(sample, last)) {
            this.window.add(sample);
            /* Set the applications information */
            if (this.window.size() == 2) {
                /*
                 * Use analyzer to populate App-specific traffic usage after
                 * interval
                 */
                this.window.get(1).appTraffic = this.analyzer.buildUsageMap();
            }
        } else {
            /* Finish any pending traffic assessment */
            this.flushWindow();
            // The sample that broke the match starts the next window.
            this.window.add(sample);
            return;
        }
    }

    static Direction directionOf(TrafficSample A, TrafficSample B) {
        return A.rxBytes - B.rxBytes > A.txBytes - B.txBytes ? Direction.DOWNLOAD
                : Direction.UPLOAD;
    }

    static boolean sameDirection(TrafficSample A, TrafficSample B, Direction defined) {
        return directionOf(A, B) == defined;
    }

    /* Check if the samples are at most 2.5 seconds apart and traffic flowed */
    static boolean isBurst(TrafficSample A, TrafficSample B) {
        /* Samples pertain to a single on-off burst */
        long diffRx = A.rxBytes - B.rxBytes;
        long diffTx = A.txBytes - B.txBytes;
        long diffTime = A.timestamp - B.timestamp;
        // The rate must exceed 1 byte per ms in integer division. Example: 2500 bytes in 1000 ms
        // gives 2, which passes.
        if (diffTime <= 2500 && diffTime != 0
                && (diffRx / diffTime > 1 || diffTx / diffTime > 1)) {
            return true;
        } else {
            return false;
        }
    }

    static boolean sameNetwork(TrafficSample A, TrafficSample B) {
        return (A.networkState != null && B.networkState != null) && B.networkState.equals(A.networkState);
    }

    static boolean sameCell(TrafficSample A, TrafficSample B) {
        return (A.operatorName != null && B.operatorName != null) && B.operatorName.equals(A.operatorName);
    }

    static boolean sameSignal(TrafficSample A, TrafficSample B) {
        return A.dataEnabled == B.dataEnabled;
    }

    static boolean sameLink(TrafficSample A, TrafficSample B) {
        return (A.screenOn != null && B.screenOn != null) && B.screenOn == A.screenOn;
    }

    static boolean sameRadio(TrafficSample A, TrafficSample B) {
        return A.roaming == B.roaming;
    }

    boolean flushWindow() {
        boolean didTrigger = false;
        // Windows with fewer than three samples are discarded without analysis.
        if (this.window.size() >= 3) {
            // Copied so that reset() clearing the live list does not empty what the analysis
            // thread reads.
            List<TrafficSample> stored = new ArrayList<TrafficSample>(window);
            TrafficSample last = stored.get(stored.size() - 1);
            last.appTraffic = analyzer.buildUsageMap();
            /* Launch as a separate thread for further analysis */
            Runnable par = new ThroughputAnalyzer(stored, tag);
            new Thread(par).start();
            didTrigger = true;
        }
        reset();
        return didTrigger;
    }

    void reset() {
        this.window.clear();
        this.direction = Direction.UNKNOWN;
    }
}
