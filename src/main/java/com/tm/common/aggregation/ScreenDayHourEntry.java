package com.tm.common.aggregation;

import com.tm.common.DateUtil;
import com.tm.json.JsonObject;

import java.util.Calendar;

/**
 * Key of the local day and hour a screen session starts in.
 */
public class ScreenDayHourEntry extends AggregationKey {

    private final long hourStart;

    public ScreenDayHourEntry(long start) {
        // Truncated to the hour in the device's time zone, so sessions starting within one hour
        // share a key.
        this.hourStart = DateUtil.startOfHour(start);
    }

    /**
     * Written as day{start of the day}h{hour of the day, 0-23}.
     */
    @Override
    public void fill(JsonObject out) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(hourStart);
        // Day and hour come from hourStart in the current time zone. Two keys in a repeated
        // daylight-saving hour write the same values.
        out.putTimestamp("day", DateUtil.startOfDay(hourStart)).putLong("h", calendar.get(Calendar.HOUR_OF_DAY));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScreenDayHourEntry && ((ScreenDayHourEntry) o).hourStart == hourStart;
    }

    @Override
    public int hashCode() {
        // The same folding as Long.hashCode, consistent with equals on hourStart.
        return (int) (hourStart ^ (hourStart >>> 32));
    }
}
