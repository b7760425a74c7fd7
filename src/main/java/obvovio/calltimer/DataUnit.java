package obvovio.calltimer;

/**
 * Data size units in steps of 1000, so an amount converts exactly to the next smaller unit:
 * 1.5 GB is 1500 MB, which is how PlanConfigFragment stores fractional amounts.
 */
public enum DataUnit {
    KB(1000L),
    MB(1000L * 1000),
    GB(1000L * 1000 * 1000);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * The number a byte count is divided by to express it in this unit.
     */
    public long getDivisor() {
        // Same as getBytes. For example, 2,500,000 bytes over MB's 1,000,000 is 2.5 as a double,
        // but 2 in long division.
        return bytes;
    }

    /**
     * The largest unit the value reaches. Values under 1 MB, including 0, are shown in KB.
     */
    public static DataUnit forValue(long bytes) {
        // For example, 999,999 bytes gives KB and 1,000,000 gives MB.
        if (bytes >= GB.bytes) return GB;
        if (bytes >= MB.bytes) return MB;
        return KB;
    }
}
