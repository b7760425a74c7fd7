package com.tm.common;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Day and hour boundaries are the device's local ones (usage per day, histograms per day), report
 * timestamps are UTC.
 */
public class DateUtilTest {

    private static final long HOUR = 60L * 60 * 1000;

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // A fixed zone with daylight saving gives the same expected values on every machine, and
        // yields the 23- and 25-hour days tested below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        // Restores the default zone so later tests in the same JVM see it unchanged.
        TimeZone.setDefault(savedZone);
    }

    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, which set() would otherwise leave in
        // place.
        calendar.clear();
        // Calendar months count from 0.
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void dayRunsFromLocalMidnightToItsLastMillisecondAlsoOnClockChangeDays() {
        long noon = local(2024, 6, 12, 12, 0);
        assertEquals(local(2024, 6, 12, 0, 0), DateUtil.startOfDay(noon));
        // A day ends on the last millisecond before the next midnight, so end + 1 is the next
        // day's start.
        assertEquals(local(2024, 6, 13, 0, 0) - 1, DateUtil.endOfDay(noon));
        assertEquals(DateUtil.startOfDay(noon), DateUtil.startOfDay(DateUtil.endOfDay(noon)));

        long springForward = local(2024, 3, 31, 12, 0);
        // The day the clocks go forward has 23 hours, and the day they go back has 25.
        assertEquals(23 * HOUR, DateUtil.endOfDay(springForward) + 1 - DateUtil.startOfDay(springForward));
        long fallBack = local(2024, 10, 27, 12, 0);
        assertEquals(25 * HOUR, DateUtil.endOfDay(fallBack) + 1 - DateUtil.startOfDay(fallBack));
    }

    @Test
    public void hourAndDayOfYearChangeAtLocalBoundaries() {
        // 14:59 plus 59999 ms is 14:59:59.999, which is still in the 14 o'clock hour.
        assertEquals(local(2024, 6, 12, 14, 0), DateUtil.startOfHour(local(2024, 6, 12, 14, 59) + 59999));
        // 2024 is a leap year, so its last day is day 366.
        assertEquals(366, DateUtil.dayOfYear(local(2024, 12, 31, 23, 59)));
        assertEquals(1, DateUtil.dayOfYear(local(2025, 1, 1, 0, 0)));
    }

    @Test
    public void daysAgoCountsWholeDaysBackFromToday() {
        long today = DateUtil.startOfDay(System.currentTimeMillis());
        assertEquals(today, DateUtil.startOfDaysAgo(0));
        long sixDaysAgo = DateUtil.startOfDaysAgo(6);
        assertEquals(sixDaysAgo, DateUtil.startOfDay(sixDaysAgo));
        // Day six back ends one millisecond before day five back starts.
        assertEquals(DateUtil.startOfDaysAgo(5), DateUtil.endOfDay(sixDaysAgo) + 1);
    }

    @Test
    public void reportTimestampsAreUtcWhateverTheDeviceZone() {
        assertEquals("19700101000000", DateUtil.formatTimestamp(0));
        // Noon in Berlin summer time (UTC+2) is 10:00 UTC.
        assertEquals("20240612100000", DateUtil.formatTimestamp(local(2024, 6, 12, 12, 0)));
    }
}
