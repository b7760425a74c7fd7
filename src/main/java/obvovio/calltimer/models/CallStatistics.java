package obvovio.calltimer.models;

/**
 * Mutable bag of call statistics; cachedDays is filled lazily from the first and last times.
 */
public class CallStatistics {
    private boolean enabled;
    private float ratio = 0;
    private int sessionCount = 0;
    private int answeredCount = 0;
    private long firstTime = 0;
    private int cachedDays = 0;
    private long lastTime = 0;
    private int lastDays = 0;
    private int storedDays = 0;
    private long seenTime = 0;
    private long expireTime = 0;
    private int errorCount = 0;


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getAnsweredCount() {
        return answeredCount;
    }

    public void setAnsweredCount(int answeredCount) {
        this.answeredCount = answeredCount;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    public int getCachedDays() {
        // Zero counts as "not computed", so a true 0-day span is recomputed on every call.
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

    public int getLastDays() {
        return lastDays;
    }

    public void setLastDays(int lastDays) {
        this.lastDays = lastDays;
    }

    public int getStoredDays() {
        return storedDays;
    }

    public void setStoredDays(int storedDays) {
        this.storedDays = storedDays;
    }

    public void setSeenTime(long seenTime) {
        this.seenTime = seenTime;
    }

    /**
     * Truncates toward zero: 36 hours gives 1 day, and a last time before the first gives a
     * negative or zero count.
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
