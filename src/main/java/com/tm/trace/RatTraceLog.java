/*
 * Adds up how long the device spent on each network type and roaming state per day. recordChange
 * closes the period that began at lastUpdateTime, adds its length to the matching day entry, and
 * starts the next period from the current network and the given roaming state. The period start
 * and type are kept in preferences, so they survive restarts. For persistence, shouldSerialize
 * copies entries into uploadBuffer, persist stores that copy and then prunes old entries, and
 * finish empties the buffer.
 */
package com.tm.trace;

import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.common.Persistable;
import com.tm.config.TMCoreMediator;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.networktype.NetworkTypeResolver.NetworkType;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Record and maintain the RAT and roaming information for a period of time
 */
public class RatTraceLog implements Persistable {

    /**
     * Static, so all instances serialise recordChange and pruneOldEntries on one lock.
     */
    private static final Object lock = new Object();

    private long lastUpdateTime = 0L;

    List<RatTraceEntry> entries = new ArrayList<>();
    private List<RatTraceEntry> uploadBuffer = new ArrayList<>();

    /**
     * Type and roaming flag of the period that is still open.
     */
    int networkType = 0;
    boolean roaming = false;

    /**
     * Constructor
     */
    public RatTraceLog() {

        lastUpdateTime = AppPrefs.getLastRatSsTimestamp();
        networkType = AppPrefs.getLastRat();
        roaming = NetworkUtil.isRoaming();
        // Starts from the stored entries of the most recent day, so new durations merge into them.
        entries = loadRecentEntries();
    }

    /**
     * Close the current RAT period by adding its duration to the entry of
     * the current day, and start a new period
     *
     * @param newRoaming The roaming state of the new period
     */
    public void recordChange(boolean newRoaming) {
        synchronized (lock) {
            long now = SystemInfo.getCurrentTimeMillis();

            long duration = Math.abs(now - lastUpdateTime);

            RatTraceEntry e = new RatTraceEntry();
            e.roaming = roaming;
            e.networkType = networkType;
            // The whole period is credited to the day it ends on, even if it began on an earlier
            // day.
            e.time = DateUtil.startOfDay(now);
            e.duration = duration;

            // contains uses RatTraceEntry.equals: two hours on type 13 without roaming plus a
            // later hour on the same day and type give one entry of three hours.
            if (entries.contains(e)) {
                entries.get(entries.indexOf(e)).addDuration(e);
            } else {
                entries.add(e);
            }

            roaming = newRoaming;
            // The new period's type is read now, while the roaming flag comes from the caller.
            networkType = detectNetworkType();
            AppPrefs.setLastRat(networkType);
            lastUpdateTime = now;
            AppPrefs.setLastRatSsTimestamp(lastUpdateTime);
        }
    }

    private int detectNetworkType() {

        int type = NetworkType.UNKNOWN.getCode();
        // Mobile data takes precedence over Wi-Fi; with neither, the type is UNKNOWN.
        if (NetworkUtil.isMobileData(false)) {
            type = NetworkTypeResolver.getNetworkSubtype();
        } else if (NetworkUtil.isWifiConnected()) {
            type = NetworkType.WIFI.getCode();
        }

        return type;
    }


    /**
     * Load previously persisted RAT & Roaming entries from the DB
     *
     * @param numberOfDays The number of days for which to load entries
     * @return The list of entries
     */
    public static List<RatTraceEntry> loadEntries(int numberOfDays) {
        // Accepts 1 to 35 days; any other value throws before the store is read.
        if (numberOfDays < 1 || numberOfDays > 35) {
            throw new IllegalArgumentException("The number of days must be less than 35");
        }

        List<RatTraceEntry> retval = new ArrayList<>();
        try {
            DataHelper dataCollector = TMCoreMediator.getDataCollector();

            if (dataCollector != null) {
                retval = dataCollector.loadRatDurations(numberOfDays);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return retval;
    }

    /**
     * Load the persisted entries of the most recent day
     *
     * @return The list of entries
     */
    private List<RatTraceEntry> loadRecentEntries() {
        List<RatTraceEntry> retval = new ArrayList<>();
        try {
            DataHelper dataCollector = TMCoreMediator.getDataCollector();
            if (dataCollector != null) {
                retval = dataCollector.loadRatDurations(1);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return retval;
    }

    @Override
    public void persist(DataHelper dbi) throws Exception {

        // Pruning only follows a store that returns true, so entries stay in memory until they
        // have been written.
        if (dbi.storeRatDurations(uploadBuffer, 35)) {
            pruneOldEntries();
        }
    }

    /**
     * Remove entries dated before the previous day
     */
    void pruneOldEntries() {
        synchronized (lock) {
            if (!(entries == null || entries.isEmpty())) {
                // The cutoff is the start of today minus 24 hours, so entries from yesterday and
                // today are kept.
                long ts = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis()) - 86400000L;

                for (Iterator<RatTraceEntry> it = entries.iterator(); it.hasNext(); ) {
                    RatTraceEntry e = it.next();

                    if (e.time < ts) {
                        it.remove();
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldSerialize() {

        uploadBuffer.clear();
        // Returns true only when entries is non-empty, since addAll reports whether the buffer
        // changed.
        return uploadBuffer.addAll(entries);
    }

    @Override
    public void finish() {
        uploadBuffer.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);

        if (!(entries == null || entries.isEmpty())) {
            for (Iterator<RatTraceEntry> it = entries.iterator(); it.hasNext(); ) {
                RatTraceEntry e = it.next();
                sb.append(e.toString());
                sb.append("\r\n");
            }
        }

        return sb.toString();
    }

    public void clearEntries() {
        if (entries != null) {
            entries.clear();
        }
    }

    @Override
    public String getTag() {
        return "RATTrace";
    }

}
