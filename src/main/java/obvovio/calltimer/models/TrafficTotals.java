package obvovio.calltimer.models;

/**
 * Running byte counts of one uid, summed over the buckets of a network stats summary.
 */
public class TrafficTotals {
    private long total;
    private long rxBytes;
    private long txBytes;

    public TrafficTotals(long total, long rxBytes, long txBytes) {
        this.total = total;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    /**
     * Adds to the running counts. The total is passed in and kept apart from rx and tx, not worked
     * out from them.
     */
    public void add(long total, long rxBytes, long txBytes) {
        this.total += total;
        this.rxBytes += rxBytes;
        this.txBytes += txBytes;
    }

    public long getTotal() {
        return total;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
