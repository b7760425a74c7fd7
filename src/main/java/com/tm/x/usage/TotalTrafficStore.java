/*
 * Keeps per-day mobile and Wi-Fi rx/tx totals keyed by day of year, taken from the UsageTracker
 * for today and yesterday, and sums them over time ranges, including ranges that wrap past the
 * year end. Each store prunes days outside a window from 60 days before now to 30 days after.
 * shouldSerialize refreshes the totals and copies them into a snapshot, persist writes that
 * snapshot and finish empties it, so persist only has data after shouldSerialize. restore loads
 * saved days into the live map.
 */
package com.tm.x.usage;

import com.tm.common.DailyBucketMapper;
import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.Persistable;
import com.tm.network.SystemInfo;
import com.tm.trace.TrafficCounters;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class TotalTrafficStore implements Persistable {

    /**
     * Scratch calendar shared by recording, range lookup and pruning; each user sets its time
     * before reading from it.
     */
    private final Calendar calendar = new GregorianCalendar();

    private final ConcurrentSkipListMap<Integer, TrafficCounters> dailyStats = new ConcurrentSkipListMap<>();

    /**
     * Copy written by persist; it is filled in shouldSerialize and emptied in finish.
     */
    private TreeMap<Integer, TrafficCounters> dailyStatsSnapshot = new TreeMap<>();

    private final UsageTracker source;

    public TotalTrafficStore(UsageTracker source) {
        this.source = source;
    }

    public synchronized void recordDailyTotals() {
        calendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
        TrafficCounters dailyUsage = source.getUsageForDay(calendar);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        storeDay(day, dailyUsage.mobileRx, dailyUsage.mobileTx, dailyUsage.wifiRx, dailyUsage.wifiTx);
        // The reset is required because storeDay's pruning moved the shared calendar 30 days
        // ahead; without it, yesterday would be computed from that later date.
        calendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        dailyUsage = source.getUsageForDay(calendar);
        day = calendar.get(Calendar.DAY_OF_YEAR);
        storeDay(day, dailyUsage.mobileRx, dailyUsage.mobileTx, dailyUsage.wifiRx, dailyUsage.wifiTx);
    }

    /**
     * Sums the stored days from the day of start through the day of end, inclusive. This method is
     * synchronized because it shares the calendar with the synchronized writers.
     */
    public synchronized TrafficCounters getTotals(long start, long end) {
        final TrafficCounters dayRangeTotals = new TrafficCounters();
        final Set<Integer> dayKeys = dayKeys(dailyStats, start, end, calendar);
        if (dayKeys != null) {
            for (Integer day : dayKeys) {
                dayRangeTotals.add(dailyStats.get(day));
            }
        }
        return dayRangeTotals;
    }

    private static Set<Integer> dayKeys(ConcurrentSkipListMap<Integer, TrafficCounters> stats, long start, long end, Calendar calendar) {
        calendar.setTimeInMillis(start);
        int startDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(end);
        int endDay = calendar.get(Calendar.DAY_OF_YEAR);

        return dayKeysBetween(stats, startDay, endDay);
    }

    private static Set<Integer> dayKeysBetween(ConcurrentSkipListMap<Integer, TrafficCounters> stats, int startDay, int endDay) {
        Set<Integer> keys;
        // The upper bounds get +1 because subMap and headMap exclude them; e.g. start on day 360
        // and end on day 5 take the reversed branch and collect days 1 to 5 plus day 360 onward.
        if (startDay <= endDay) {
            // normal range
            keys = stats.subMap(startDay, endDay + 1).keySet();
        } else {
            // the 2 ranges are reversed, therefore we have to get both and join
            keys = new HashSet<>();
            keys.addAll(stats.headMap(endDay + 1).keySet());
            keys.addAll(stats.tailMap(startDay).keySet());
        }

        return keys;
    }

    TreeMap<Long, TrafficCounters> getDailyStatsRange(long start, long end) {
        return DailyBucketMapper.bucketByDay(dailyStats, start, end);
    }

    private void storeDay(int day, long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
        TrafficCounters counters = new TrafficCounters();
        counters.mobileRx = mobileRx;
        counters.mobileTx = mobileTx;
        counters.wifiRx = wifiRx;
        counters.wifiTx = wifiTx;
        // put replaces any earlier counters for the same day, so repeated recording overwrites
        // rather than adds.
        dailyStats.put(day, counters );
        pruneOldDays();
    }

    public void clear() {
        dailyStats.clear();
    }

    private void pruneOldDays() {
        calendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
        calendar.add(Calendar.DAY_OF_YEAR, -60);
        int startDay = calendar.get(Calendar.DAY_OF_YEAR);
        // Moving 90 days forward from 60 days back lands 30 days ahead. Day 100 gives startDay 40
        // and endDay 130, so keys below 40 and from 130 up are removed. On day 20 of a 365-day
        // year startDay is 325 and endDay 50, so days 50 to 324 are removed.
        calendar.add(Calendar.DAY_OF_YEAR, 60 + 30);
        int endDay = calendar.get(Calendar.DAY_OF_YEAR);

        Set<Integer> keysToRemove = new HashSet<>();
        if (startDay > 0 && endDay > startDay ) {
            // normal range
            keysToRemove.addAll(dailyStats.headMap(startDay).keySet());
            keysToRemove.addAll(dailyStats.tailMap(endDay).keySet());
        } else {
            // the 2 ranges are reversed, therefore we have to substract
            keysToRemove.addAll(dailyStats.subMap(endDay, startDay).keySet());
        }
        for ( Integer key : keysToRemove) {
            dailyStats.remove(key);
        }
    }

    @Override
    public void persist(DataHelper helper) {
        helper.storeTotalTraffic(dailyStatsSnapshot);
    }

    @Override
    public boolean shouldSerialize() {
        // Refreshing first makes the snapshot include the latest today and yesterday totals.
        recordDailyTotals();
        dailyStatsSnapshot.clear();
        synchronized (dailyStats) {
            for (Integer id : dailyStats.keySet()) {
                final TrafficCounters counters = new TrafficCounters();
                // Each entry is copied so the snapshot holds its own counter objects rather than
                // those in the live map.
                counters.copyFrom(dailyStats.get(id));
                dailyStatsSnapshot.put(id, counters);
            }
        }
        return true;
    }

    @Override
    public void finish() {
        dailyStatsSnapshot.clear();
    }

    public void restore(DataHelper helper) {
        try {
            // A failed load is logged with the store's tag and not rethrown.
            helper.loadTotalTraffic(dailyStats);
        } catch (Exception e) {
            Logger.logExceptionWithMessage("RO.TotalTraffic", e, "restore from database: " + "TotalTraffic.deserialize");
        }
    }

    @Override
    public String getTag() {
        return "RO.TotalTraffic";
    }
}
