package com.tm.common;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. Day and hour boundaries are those of the device's time zone; timestamps in
 * reports are written in UTC as yyyyMMddHHmmss.
 */
public class DateUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Report form of a point in time: 14 digits, UTC. */
    public static String formatTimestamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Empty for no date (a trace that has not been backed up yet). */
    public static String formatDate(Date date) {
        return date == null ? "" : formatTimestamp(date.getTime());
    }

    /** Readable local time for logs and dumps. */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The last millisecond of the day, so that ranges ending here include the whole day. */
    public static long endOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(time));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    public static long startOfHour(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Start of the day that lies the given number of days before today (0 is today). */
    public static long startOfDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(System.currentTimeMillis()));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    public static int dayOfYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** Wall-clock time of a time stamp given in nanoseconds since boot (CellInfo.getTimeStamp()). */
    public static long toWallClockTime(long nanosSinceBoot) {
        return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - nanosSinceBoot / 1000000L);
    }
}
