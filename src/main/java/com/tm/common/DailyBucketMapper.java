package com.tm.common;

import com.tm.trace.TrafficCounters;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DailyBucketMapper {

  /**
   * For every day from the start of the startTime day until endTime, maps the day's start time
   * to the counters stored under its day of year, or to new empty counters.
   * @param source counters by day of year; the result shares its entries
   * @param startTime epoch in ms
   * @param endTime epoch in ms
   * @return the counters by start of day
   */
  public static TreeMap<Long, TrafficCounters> bucketByDay(final Map<Integer, TrafficCounters> source,
                                                           final long startTime, final long endTime) {
    final TreeMap<Long, TrafficCounters> days = new TreeMap<>();

    long dayStart = DateUtil.startOfDay(startTime);
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(dayStart);
    while (dayStart < endTime) {

      TrafficCounters existingTraffic = source.get(calendar.get(Calendar.DAY_OF_YEAR));
      if (existingTraffic == null) {
        existingTraffic = new TrafficCounters();
      }
      days.put(calendar.getTimeInMillis(), existingTraffic);
      // Adds calendar days instead of 24 hours, so each key stays at local midnight across DST
      // changes.
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      dayStart = calendar.getTimeInMillis();
    }
    return days;
  }
}
