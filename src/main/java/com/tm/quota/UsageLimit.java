/*
 * Base for a usage quota: a random id, a roaming location, a billing-period type, start and
 * length, a warning percentage, and the warning and limit flags that UsageLimitManager sets and
 * clears. Subclasses add their own limit fields. toJson rebuilds the shared json field that
 * UsageStore then reads, and each subclass calls super first before adding its keys. fromJson
 * restores the same fields from a stored object.
 */
package com.tm.quota;

import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageLimit implements Cloneable {

    public enum RoamingType {TOTAL, NON_ROAMING, ROAMING, HOME, WORK}

    public enum PeriodType {NUMBER_OF_DAYS, MONTH, WEEK, DISABLED}

    public enum LimitType {DATA, VOICE, SMS}

    LimitType type;
    private RoamingType location = RoamingType.NON_ROAMING;
    private PeriodType period = PeriodType.MONTH;
    private int numDays;
    private long startTime;
    private long id = 0;
    private int warnPercent = -1;
    JSONObject json;
    boolean warnReached = false;
    boolean limitReached = false;


    public UsageLimit() {
        // Each new object gets a random id; fromJson replaces it with the stored id, or 0 if
        // absent.
        id = new Random().nextLong();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // The start is always stored as DateUtil.startOfDay of the given time, so periods run from
        // day boundaries.
        this.startTime = DateUtil.startOfDay(startTime);
    }

    /**
     * The end is the last millisecond of the period's final day in the default time zone. For
     * example, a MONTH start of Mar 10 ends Apr 9 23:59:59.999, and a WEEK start ends on Mar 16.
     */
    public long getPeriodEnd() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        if (period == PeriodType.MONTH) {
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_YEAR, -1);
        } else if (period == PeriodType.WEEK) {
            cal.add(Calendar.DAY_OF_YEAR, 6);
        } else {
            // NUMBER_OF_DAYS and DISABLED both land here: numDays 1 ends on the start day itself,
            // and 0 ends on the day before.
            cal.add(Calendar.DAY_OF_YEAR, numDays - 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    public long getId() {
        return id;
    }

    public RoamingType getLocation() {
        return location;
    }

    public int getWarnPercent() {
        return warnPercent;
    }

    public abstract boolean isExhausted();

    public abstract void resetUsage();

    public PeriodType getPeriod() {
        return period;
    }

    /**
     * Enums are written as ordinals and booleans as 1 or 0, so reordering any enum changes how
     * stored limits read back.
     */
    void toJson() {
        json = new JSONObject();
        try {
            json.put("type", type.ordinal());
            json.put("loc", location.ordinal());
            json.put("bs", period.ordinal());
            json.put("startts", startTime);
            json.put("numday", numDays);
            json.put("id", id);
            json.put("warnperc", warnPercent);
            json.put("warnreached", warnReached ? 1 : 0);
            json.put("limitreached", limitReached ? 1 : 0);
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Missing warnperc and numday read as 0, not as the field default -1. An out-of-range ordinal
     * throws ArrayIndexOutOfBoundsException.
     */
    void fromJson(JSONObject j) {
        if (j != null) {
            type = LimitType.values()[j.optInt("type", 0)];
            location = RoamingType.values()[j.optInt("loc", 0)];
            period = PeriodType.values()[j.optInt("bs", 0)];
            startTime = j.optLong("startts", 0);
            numDays = j.optInt("numday");
            id = j.optLong("id", 0);
            warnPercent = j.optInt("warnperc");
            warnReached = j.optInt("warnreached", 0) == 1;
            limitReached = j.optInt("limitreached", 0) == 1;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
