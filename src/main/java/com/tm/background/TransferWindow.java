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
    private UidUsageCollector usageCollector;
    private String tag;

    enum Direction {
        UNKNOWN, DOWNLOAD, UPLOAD
    }

    TransferWindow(String tag) {
        this.tag = tag;
        this.direction = Direction.UNKNOWN;
        this.window = new ArrayList<TrafficSample>();
        this.usageCollector = new UidUsageCollector();
    }

    /* Refresh the list of apps whose usage is tracked */
    void refreshTrackedApps() {
        usageCollector.refresh();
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
                && sameNetwork(sample, last) && sameOperator(sample, last)
                && sameNetworkRoaming(sample, last) && sameScreenState(sample, last)
                && sameDataRoaming(sample, last)) {
            this.window.add(sample);
            /* Set the applications information */
            if (this.window.size() == 2) {
                /*
                 * Use usageCollector to populate App-specific traffic usage after
                 * interval
                 */
                this.window.get(1).appTraffic = this.usageCollector.buildUsageMap();
            }
        } else {
            /* Finish any pending traffic assessment */
            this.flushWindow();
            // The sample that broke the match starts the next window.
            this.window.add(sample);
            return;
        }
    }

    static Direction directionOf(TrafficSample current, TrafficSample previous) {
        return current.rxBytes - previous.rxBytes > current.txBytes - previous.txBytes ? Direction.DOWNLOAD
                : Direction.UPLOAD;
    }

    static boolean sameDirection(TrafficSample current, TrafficSample previous, Direction defined) {
        return directionOf(current, previous) == defined;
    }

    /* Check if the samples are at most 2.5 seconds apart and traffic flowed */
    static boolean isBurst(TrafficSample current, TrafficSample previous) {
        /* Samples pertain to a single on-off burst */
        long diffRx = current.rxBytes - previous.rxBytes;
        long diffTx = current.txBytes - previous.txBytes;
        long diffTime = current.timestamp - previous.timestamp;
        // The rate must exceed 1 byte per ms in integer division. Example: 2500 bytes in 1000 ms
        // gives 2, which passes.
        if (diffTime <= 2500 && diffTime != 0
                && (diffRx / diffTime > 1 || diffTx / diffTime > 1)) {
            return true;
        } else {
            return false;
        }
    }

    static boolean sameNetwork(TrafficSample current, TrafficSample previous) {
        return (current.networkState != null && previous.networkState != null) && previous.networkState.equals(current.networkState);
    }

    static boolean sameOperator(TrafficSample current, TrafficSample previous) {
        return (current.operatorName != null && previous.operatorName != null) && previous.operatorName.equals(current.operatorName);
    }

    static boolean sameNetworkRoaming(TrafficSample current, TrafficSample previous) {
        return current.networkRoaming == previous.networkRoaming;
    }

    static boolean sameScreenState(TrafficSample current, TrafficSample previous) {
        return (current.screenOn != null && previous.screenOn != null) && previous.screenOn == current.screenOn;
    }

    static boolean sameDataRoaming(TrafficSample current, TrafficSample previous) {
        return current.roaming == previous.roaming;
    }

    boolean flushWindow() {
        boolean didTrigger = false;
        // Windows with fewer than three samples are discarded without analysis.
        if (this.window.size() >= 3) {
            // Copied so that reset() clearing the live list does not empty what the analysis
            // thread reads.
            List<TrafficSample> stored = new ArrayList<TrafficSample>(window);
            TrafficSample last = stored.get(stored.size() - 1);
            last.appTraffic = usageCollector.buildUsageMap();
            /* Launch as a separate thread for further analysis */
            Runnable analysis = new ThroughputAnalyzer(stored, tag);
            new Thread(analysis).start();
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
