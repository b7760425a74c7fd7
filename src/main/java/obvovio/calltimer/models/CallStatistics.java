/*
 * Holds a saved plan's settings and time bounds: amount, unit, plan type, first and last times,
 * billing day and cycle, plus bookkeeping values. Only getCachedDays does any work; it derives
 * whole days from firstTime and lastTime on first use and keeps the result. Set both times before
 * the first call, because later changes to them do not refresh a nonzero cache.
 */
package obvovio.calltimer.models;

/**
 * Mutable bag of the saved plan's values; cachedDays is filled lazily from the first and last
 * times.
 */
public class CallStatistics {
    private boolean unlimited;
    private float dataAmount = 0;
    private int dataUnit = 0;
    private int planType = 0;
    private long firstTime = 0;
    private int cachedDays = 0;
    private long lastTime = 0;
    private int billDay = 0;
    private int billCycle = 0;
    private long seenTime = 0;
    private long expireTime = 0;
    private int errorCount = 0;


    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public float getDataAmount() {
        return dataAmount;
    }

    public void setDataAmount(float dataAmount) {
        this.dataAmount = dataAmount;
    }

    public int getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(int dataUnit) {
        this.dataUnit = dataUnit;
    }

    public int getPlanType() {
        return planType;
    }

    public void setPlanType(int planType) {
        this.planType = planType;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    public int getCachedDays() {
        // Zero doubles as "not yet computed", so a span shorter than one day yields 0 and is
        // recomputed on every call. Calling setCachedDays(0) forces a fresh computation.
        if (this.cachedDays == 0) this.cachedDays = computeDays();
        return cachedDays;
    }

    public void setCachedDays(int cachedDays) {
        this.cachedDays = cachedDays;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getBillDay() {
        return billDay;
    }

    public void setBillDay(int billDay) {
        this.billDay = billDay;
    }

    public int getBillCycle() {
        return billCycle;
    }

    public void setBillCycle(int billCycle) {
        this.billCycle = billCycle;
    }

    public void setSeenTime(long seenTime) {
        this.seenTime = seenTime;
    }

    /**
     * The day length, 86,400,000 ms, fits in an int. Long division truncates toward zero, so a
     * span of 200,000,000 ms gives 2, and a lastTime earlier than firstTime gives a negative
     * count.
     */
    private int computeDays() {
        // Whole days between the first and the last time
        return (int)((this.lastTime - this.firstTime) / (1000 * 60 * 60 * 24));
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
