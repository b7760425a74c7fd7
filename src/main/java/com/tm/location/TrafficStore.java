/*
 * Keeps one place's traffic counters keyed by day of year, summing every sample that falls on the
 * same day. shouldSerialize prunes old days and copies the live map into savedTraffic, which
 * persist writes for the store's place and finish clears.
 */
package com.tm.location;

import com.tm.common.DailyBucketMapper;
import com.tm.common.DataHelper;
import com.tm.common.Persistable;
import com.tm.network.SystemInfo;
import com.tm.trace.TrafficCounters;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class TrafficStore implements Persistable {
    private final Calendar calendar = new GregorianCalendar();
    private TreeMap<Integer, TrafficCounters> dailyTraffic = new TreeMap<>();
    private TreeMap<Integer, TrafficCounters> savedTraffic = new TreeMap<>();

    private final LocTrafficMediator.Place place;
    TrafficStore(LocTrafficMediator.Place place){
        this.place = place;
    }
    public void addSample(long time, TrafficCounters sample){
        calendar.setTimeInMillis(time);
        // The key is only the day of year, so samples from the same date in different years add to
        // one entry.
        Integer day = calendar.get(Calendar.DAY_OF_YEAR);
        TrafficCounters dayTraffic = dailyTraffic.get(day);
        if (dayTraffic == null) {
            dayTraffic = new TrafficCounters();
            dayTraffic.add(sample);
            dailyTraffic.put(day, dayTraffic);
        } else {
            dayTraffic.add(sample);
        }
    }

    /**
     * Returns the live map, which restoreFrom fills directly.
     */
    public TreeMap<Integer, TrafficCounters> getDailyTraffic(){
        return dailyTraffic;
    }
    public void clearDaily(){
        dailyTraffic.clear();
    }


    /**
     * Keeps days from 60 days ago through 29 days ahead. For example, if today is day 100, the
     * earliest day is 40 and the latest is 130, so keys below 40 or from 130 up are removed. When
     * the window crosses a year end, latest is not above earliest, and keys from latest up to
     * earliest minus 1 are removed instead.
     */
    public void pruneOldDays() {

        calendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());

        calendar.add(Calendar.DAY_OF_YEAR, -60);
        int earliestDay = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.add(Calendar.DAY_OF_YEAR, 90);
        int latestDay = calendar.get(Calendar.DAY_OF_YEAR);

        Set<Integer> keysToDelete = new HashSet<>();
        if (earliestDay > 0 && latestDay > earliestDay) {
            keysToDelete.addAll(dailyTraffic.headMap(earliestDay).keySet());
            keysToDelete.addAll(dailyTraffic.tailMap(latestDay).keySet());
        } else {
            keysToDelete.addAll(dailyTraffic.subMap(latestDay, earliestDay).keySet());
        }
        for (Integer key : keysToDelete) {
            dailyTraffic.remove(key);
        }
    }

    public TreeMap<Long, TrafficCounters> getRange(long minTime, long maxTime) {
        return DailyBucketMapper.bucketByDay(dailyTraffic, minTime, maxTime);
    }

    @Override
    public String getTag() {
        return "RO.LocationTraffic";
    }


    @Override
    public boolean shouldSerialize() {
        pruneOldDays();
        // Each value is copied, so later samples added to the live map do not change what persist
        // writes.
        savedTraffic.clear();
        for (Integer key : dailyTraffic.keySet()) {
            TrafficCounters value = new TrafficCounters();
            value.copyFrom(dailyTraffic.get(key));
            savedTraffic.put(key, value);
        }
        return true;
    }

    @Override
    public void persist(DataHelper dataHelper) {
        dataHelper.storeTrafficByPlace(savedTraffic, place);
    }

    @Override
    public void finish() {
        savedTraffic.clear();
    }
}
