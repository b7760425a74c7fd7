package com.tm.common.aggregation;

import com.tm.common.DateUtil;
import com.tm.json.JsonObject;

import java.util.Calendar;

/**
 * Key of a package and the local day and hour of an event of it.
 */
public class PackageDayHourEntry extends AggregationKey {

    private final String packageName;
    private final long hourStart;

    public PackageDayHourEntry(String packageName, long timestamp) {
        // A null package becomes "", so equals and hashCode cannot fail, and null and "" fall into
        // one group.
        this.packageName = packageName == null ? "" : packageName;
        // Truncated to the hour, so events at 14:05 and 14:37 of the same package share a key.
        this.hourStart = DateUtil.startOfHour(timestamp);
    }

    /**
     * Written as pkg{package}day{start of the day}h{hour of the day, 0-23}.
     */
    @Override
    public void fill(JsonObject out) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(hourStart);
        // The same instant may give the same day and h for two keys when a clock hour repeats at a
        // daylight-saving change, because the keys differ by hourStart.
        out.put("pkg", packageName).putTimestamp("day", DateUtil.startOfDay(hourStart))
                .putLong("h", calendar.get(Calendar.HOUR_OF_DAY));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PackageDayHourEntry)) {
            return false;
        }
        PackageDayHourEntry other = (PackageDayHourEntry) o;
        return other.hourStart == hourStart && other.packageName.equals(packageName);
    }

    @Override
    public int hashCode() {
        // Folds the long the way Long.hashCode does, and combines it with the package name's hash.
        return 31 * packageName.hashCode() + (int) (hourStart ^ (hourStart >>> 32));
    }
}
