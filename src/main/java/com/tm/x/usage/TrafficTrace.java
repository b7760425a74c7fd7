/*
 * Keeps a per-UID record of network traffic by reading device-wide byte counters (TrafficStats, or
 * TrafficCounters filled by NetStats on a few models), turning them into deltas against stored
 * baselines and recording them into UidTraffic entries keyed by UID. The entries hold a
 * total-traffic entry (UID 1), four tethering entries, two system-server entries and one entry per
 * app UID that shows traffic. Updates come from setAppFilter, splitSamples and restore, and all of
 * them run under one ReentrantLock. Backup runs shouldSerialize, then persist, then finish, and
 * restore runs setNetworkInfo, which also uses the baselines and deltas kept in preferences under
 * the "bck." keys. flush builds the aggregated lists that a view reads, and appendReport writes a
 * text report.
 */
package com.tm.x.usage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.common.Persistable;
import com.tm.common.TrafficTypes;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.config.TrafficCounter;
import com.tm.config2.FeatureFlags;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.monitor.ReceiverListener;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.system.NetStats;
import com.tm.system.TrafficCounters;
import com.tm.trace.TetheringTrafficMonitor;
import com.tm.wifi.TrafficSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Traffic trace.
 */
public class TrafficTrace implements TrafficSource, ReceiverListener, UsageTracker, Persistable {

    /**
     * Selects which statistics flush reads from each entry: getDayStats for Day,
     * getStats(granularity) for Month, which is the initial value.
     */
    private enum Period {
        Month, Day
    }

    /**
     * Holds one reading of the four device-wide byte counters; readCounters clears it before
     * filling it, so no stale value survives a read.
     */
    private static class Snapshot {
        long totalRx;
        long totalTx;
        long mobileRx;
        long mobileTx;

        Snapshot() {
            reset();
        }

        void reset() {
            totalRx = 0;
            totalTx = 0;
            mobileRx = 0;
            mobileTx = 0;
        }
    }

    /**
     * Copy of the entries taken by shouldSerialize and written by persist; finish empties it once
     * the backup is done.
     */
    private Hashtable<Integer, UidTraffic> savedEntries = new Hashtable<Integer, UidTraffic>();

    /**
     * Passed to every recordUsage call; it starts from the screen state and is later set by
     * setActive.
     */
    private boolean enabled;

    /**
     * Guards entries and the derived lists across the update, report, flush, backup and restore
     * paths; it is a ReentrantLock, so flush can be called from assignUid while the lock is
     * already held.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Passed to UidTraffic.appendTo and getStats when reports and view statistics are built.
     */
    private int granularity = 1;
    private Period period = Period.values()[0];
    /**
     * Filled by flush as parallel lists: entryNames at index i is the package or type name for
     * visibleEntries at index i.
     */
    private List<String> entryNames;
    private List<UidStats> visibleEntries;

    /**
     * Reused as the target of every readCounters call, so each update overwrites it instead of
     * allocating a new one.
     */
    private Snapshot lastSnapshot = null;

    /**
     * Counter baselines from the previous update; a negative value means no baseline yet, and the
     * next update then records a zero delta and only stores the current reading.
     */
    private long lastTotalRx = -1;

    private long mobileRx = -1;

    private long totalTx = -1;

    private long mobileTx = -1;

    /**
     * Bytes recorded into the total entry since the last backup, split into mobile and WiFi;
     * savePrefs writes them to the bck.dm* and bck.dw* keys and loadCounters reads them back on
     * restore.
     */
    private long deltaMobileRx = 0;
    private long deltaMobileTx = 0;
    private long deltaWifiRx = 0;
    private long deltaWifiTx = 0;
    /**
     * Elapsed-realtime value of the last savePrefs call, used to throttle preference writes.
     */
    private long lastSaveTime = 0;
    /**
     * Per-app snapshots from the last updateUids pass; only UIDs above 12 with some positive count
     * are kept, and savePrefs serializes them to the "bck.dapps" key.
     */
    private final SparseArray<TrafficSnapshot> appSnapshots;
    private TetheringTrafficMonitor tetheringMonitor;

    /**
     * Feature switches read from the configuration; updateInternal does nothing when all four are
     * false, and updateUids checks the per-app pair against the current network type.
     */
    private boolean trackMobile = true;
    private boolean trackWifi = true;
    private boolean trackTotalMobile = true;
    private boolean trackTotalWifi = true;

    /**
     * When true, onPackageRemoved moves a removed package's entry to a newly drawn UID.
     */
    private boolean uidIntentsEnabled = false;
    /**
     * Size of the UID list last passed to setAppFilter, reported as UIDsReg.
     */
    private int registeredUids;

    /**
     * Backup and restore statistics written to the report by appendReport; the counters and delays
     * are reset after each report that contains entries.
     */
    private Date lastBackupDate;
    private Date lastRestoreDate;
    private long lastRestoreDuration;
    private int screenOffCount;
    private int screenOnCount;
    private int dbRestoreCount;
    private int dbRestoreFailures;
    private int lastBackupDelay = -1;
    private int lastBackupTransfer = -1;

    /**
     * Stores the flag as the value reported under dlDBbckT; sleep true increments screenOnCount
     * and false increments screenOffCount, and both appear in the DBstats report field.
     */
    @Override
    public void setFlag(int flag, boolean sleep) {
        lastBackupTransfer = flag;
        if (sleep) {
            screenOnCount++;
        } else {
            screenOffCount++;
        }
    }

    /**
     * Chooses where readCounters gets its counters from; stats is only created when this is true.
     */
    private boolean customStats = false;
    private TrafficCounters stats = null;

    /**
     * Live trace entries keyed by UID; a Hashtable is used, and the code relies on its Enumeration
     * over keys staying usable while entries are removed or added in the same pass.
     */
    private final Hashtable<Integer, UidTraffic> entries;

    /**
     * Sets up the counters source, loads the tracking switches, seeds the default entries and
     * registers as a receiver listener.
     */
    public TrafficTrace() {
        super();
        // these models need their own traffic counters instead of TrafficStats
        if (Build.MODEL != null
                && (Build.MODEL.startsWith("GT-S5570")
                || Build.MODEL.startsWith("GT-S5660")
                || Build.MODEL.startsWith("GT-S5670")
                || Build.MODEL.startsWith("GT-S5830"))) {
            customStats = true;
            stats = new TrafficCounters();
        } else {
            customStats = false;
        }
        lastSnapshot = new Snapshot();
        entries = new Hashtable<Integer, UidTraffic>(30);
        // Without a configuration the four tracking switches stay true and UID cleanup stays off.
        FeatureFlags traceConfig = TMCoreMediator.getConfiguration();
        if (traceConfig != null) {
            trackMobile = traceConfig.isDataAppsMobile();
            trackWifi = traceConfig.isDataAppsWifi();
            trackTotalMobile = traceConfig.isDataTotalMobile();
            trackTotalWifi = traceConfig.isDataTotalWifi();
            uidIntentsEnabled = traceConfig.isDataAppsCleanup();
        }
        initDefaultEntries();
        // Recording starts enabled only if the screen is currently on.
        enabled = TMCoreMediator.getInstance().getScreenState().isScreenOn();
        appSnapshots = new SparseArray<TrafficSnapshot>(10);
        tetheringMonitor = new TetheringTrafficMonitor();

        // Registration comes last because the network monitor can call onPackageRemoved on this
        // object as soon as it is registered, and by then every field must be set.
        registerListener();
    }

    /**
     * Clears the accumulated deltas and mobile baselines, resets the matching preference keys and
     * replaces all entries with the defaults, so tracking starts again from zero.
     */
    @Override
    public void start() {
        lock.lock();
        try {
            deltaWifiRx = 0;
            deltaWifiTx = 0;
            deltaMobileRx = 0;
            deltaMobileTx = 0;
            mobileRx = -1;
            mobileTx = -1;

            try {
                // Writes -1 baselines and zero deltas so a later restore through loadCounters
                // finds no backed-up traffic to add.
                PrefsEditor editor = new PrefsEditor();
                editor.put("bck.mr", -1L);
                editor.put("bck.mt", -1L);

                editor.put("bck.tr", -1L);
                editor.put("bck.tt", -1L);

                editor.put("bck.dmr", 0L);
                editor.put("bck.dmt", 0L);
                editor.put("bck.dwr", 0L);
                editor.put("bck.dwt", 0L);
                editor.apply();
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }

            // Discards every app entry; only the seven default entries remain.
            initDefaultEntries();
            notifyChanged();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds the map with the fixed entries: total traffic (UID 1), hotspot (5), USB (7),
     * Bluetooth (10) and unknown tethering (11), plus UIDs 1013 and 1019; all of them are visible
     * (hidden false).
     */
    private void initDefaultEntries() {
        entries.clear();

        UidTraffic t;

        t = new UidTraffic(1, "Total Traffic");
        t.hidden = false;
        entries.put(Integer.valueOf(t.getUid()), t);

        t = new UidTraffic(5,
                "Tethering Traffic (WiFi Hotspot)");
        t.hidden = false;
        entries.put(Integer.valueOf(t.getUid()), t);
        t = new UidTraffic(7,
                "Tethering Traffic (USB)");
        t.hidden = false;
        entries.put(Integer.valueOf(t.getUid()), t);
        t = new UidTraffic(10,
                "Tethering Traffic (BlueTooth)");
        t.hidden = false;
        entries.put(Integer.valueOf(t.getUid()), t);
        t = new UidTraffic(11,
                "Tethering Traffic (Unknown)");
        t.hidden = false;
        entries.put(Integer.valueOf(t.getUid()), t);

        t = new UidTraffic(1013, "Android Media Server");
        t.hidden = false;
        entries.put(t.getUid(), t);
        t = new UidTraffic(1019, "Android DRM Server");
        t.hidden = false;
        entries.put(t.getUid(), t);
    }

    /**
     * Builds the "AppData{...}" block. It prunes unassigned UIDs and runs splitSamples first, so
     * the entry data is current and distributed before it is written. Nothing is appended when no
     * entry produced output.
     */
    @Override
    public void appendReport(StringBuilder sb) {
        if (sb == null) {
            return;
        }
        lock.lock();
        try {
            long time = SystemInfo.getElapsedRealtime();

            // Removal runs before splitSamples so that pruned UIDs take no share in the bucket
            // distribution.
            removeUnassignedUids();
            splitSamples();

            PackageInfoProvider pkgMgr = ServiceRegistry.getPackageInfoProvider();

            StringBuilder tmp = new StringBuilder();
            for (UidTraffic entry : entries.values()) {
                entry.appendTo(tmp, granularity, pkgMgr);
            }
            if (tmp.length() > 0) {
                sb.append("AppData{v{3}");
                if (entries != null) {
                    sb.append("UIDs{").append(entries.size()).append("}");
                }
                if (visibleEntries != null) {
                    sb.append("UIDsVis{").append(visibleEntries.size()).append("}");
                }
                sb.append("UIDsReg{").append(registeredUids).append("}");

                sb.append("dtDBbck{").append(DateUtil.formatDate(lastBackupDate)).append("}");
                sb.append("dtDBrst{").append(DateUtil.formatDate(lastRestoreDate)).append("}");
                sb.append("dlDBbck{").append(lastBackupDelay).append("}");
                sb.append("dlDBbckT{").append(lastBackupTransfer).append("}");
                sb.append("dlDBrst{").append(lastRestoreDuration).append("}");
                sb.append("DBstats{")
                        .append(screenOnCount).append("#")
                        .append(screenOffCount).append("#")
                        .append(dbRestoreCount).append("#")
                        .append(dbRestoreFailures).append("}");

                // These counters describe the period since the last report, so they are cleared
                // only once they have been written out.
                screenOffCount = 0;
                screenOnCount = 0;
                dbRestoreFailures = 0;
                dbRestoreCount = 0;
                lastBackupDelay = -1;
                lastBackupTransfer = -1;
                lastRestoreDuration = -1;

                sb.append(tmp.toString());

                sb.append("dl{").append(SystemInfo.getElapsedRealtime() - time).append("}");
                if (tetheringMonitor != null) {
                    sb.append("tif{").append(tetheringMonitor.getInterfaceNames()).append("}");
                }
                sb.append("}");
            }
        } catch (Exception e) {
            // The "}" closes the block that was opened before the failure; if the failure happened
            // before "AppData{" was written, the closing brace stands alone.
            TMCoreMediator.reportException(e);
            sb.append("}exception{").append(e.getMessage()).append("}");
            Logger.logException("RO.DataTrace", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal update without an explicit UID list; a zero flag makes updateInternal return at
     * once, so callers pass a nonzero flag.
     */
    private void updateTrace(long time, boolean mobile, int flag) {
        updateInternal(null, time, mobile, flag);
    }

    /**
     * Runs a full update for the given UIDs under the lock and records how many UIDs were passed.
     */
    @Override
    public void setAppFilter(ArrayList<Integer> uids, long time, boolean mobile) {
        lock.lock();
        try {
            if (uids != null) {
                registeredUids = uids.size();
            }
            updateInternal(uids, time, mobile, 0x0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Fills the snapshot from TrafficStats, or, for the models selected in the constructor, from
     * the TrafficCounters object refreshed through NetStats.
     */
    private void readCounters(final Snapshot out) {
        out.reset();
        if (!customStats) {
            out.totalRx = TrafficStats.getTotalRxBytes();
            out.mobileRx = TrafficStats.getMobileRxBytes();
            out.totalTx = TrafficStats.getTotalTxBytes();
            out.mobileTx = TrafficStats.getMobileTxBytes();
        } else {
            NetStats.collectTrafficCounters(stats);
            out.totalRx = stats.getTotalRx();
            out.mobileRx = stats.getMobileRx();
            out.totalTx = stats.getTotalTx();
            out.mobileTx = stats.getMobileTx();
        }
    }

    /**
     * Reads the counters, turns them into deltas against the baselines, records the delta into the
     * total entry, updates per-app and tethering entries, then refreshes limits, checkpoints and
     * saves preferences at intervals. Errors are reported and end the update.
     */
    private void updateInternal(ArrayList<Integer> listedUids, long time, boolean mobile,
                                int flag) {
        if (!trackMobile && !trackWifi && !trackTotalMobile && !trackTotalWifi) {
            return;
        }
        // With no listed UIDs and a zero flag there is nothing to update.
        if (listedUids == null && flag == 0x0) {
            return;
        }
        try {
            readCounters(lastSnapshot);

            long deltaRx = 0;
            long deltaTx = 0;

            long deltaMobileRx = 0;
            long deltaMobileTx = 0;

            // The mobile check below needs positive baselines, while the totals only need
            // non-negative ones; a failed check sets the delta to -1 so it is treated as invalid
            // below.
            if (lastTotalRx >= 0 && totalTx >= 0) {
                deltaRx = lastSnapshot.totalRx - lastTotalRx;
                deltaTx = lastSnapshot.totalTx - totalTx;
            } else {
                deltaRx = -1;
                deltaTx = -1;
            }

            if (mobileRx > 0 && mobileTx > 0) {
                deltaMobileRx = lastSnapshot.mobileRx - mobileRx;
                deltaMobileTx = lastSnapshot.mobileTx - mobileTx;
            } else {
                deltaMobileRx = -1;
                deltaMobileTx = -1;
            }

            // A mobile delta more than 10% above the total delta is rejected; for example, total
            // Rx 500 and mobile Rx 600 gives 600 > 550, so the mobile deltas become -1 and the
            // mobile baselines are re-taken below.
            if (deltaMobileRx > deltaRx * 1.1 || deltaMobileTx > deltaTx * 1.1) {
                deltaMobileRx = -1;
                deltaMobileTx = -1;
            }

            // An invalid or negative delta, such as a counter that went backwards, records zero
            // and re-bases on the current reading instead of storing a negative value.
            if (deltaRx < 0 || deltaTx < 0) {
                deltaRx = 0;
                deltaTx = 0;
                lastTotalRx = lastSnapshot.totalRx;
                totalTx = lastSnapshot.totalTx;
            }

            if (deltaMobileRx < 0 || deltaMobileTx < 0) {
                deltaMobileRx = 0;
                deltaMobileTx = 0;
                mobileRx = lastSnapshot.mobileRx;
                mobileTx = lastSnapshot.mobileTx;
            }

            // Only the total entry (UID 1) receives these device-wide deltas; per-app entries are
            // filled from per-UID counters in updateUids.
            if (trackTotalMobile || trackTotalWifi) {
                UidTraffic t = entries.get(Integer.valueOf(1));
                if (t != null) {
                    UsageBucket lastBucket = t.getTotalBucket();
                    // The network type of the entry's current total bucket takes precedence over
                    // the caller's mobile flag, so a delta is added to the bucket that is already
                    // open.
                    boolean mobileTotal = mobile;
                    if (lastBucket != null) {
                        mobileTotal = lastBucket.mobile;
                    }

                    // recordUsage returns a flag that replaces the one passed in, so the total
                    // entry can change the flag used for the per-app and tethering updates that
                    // follow.
                    if (mobileTotal && trackTotalMobile) {
                        flag = t.recordUsage(time, mobile, deltaMobileRx, deltaMobileTx,
                                enabled, flag, "total traffic");
                        mobileRx = lastSnapshot.mobileRx;
                        mobileTx = lastSnapshot.mobileTx;
                        this.deltaMobileRx += deltaMobileRx;
                        this.deltaMobileTx += deltaMobileTx;
                    } else if (!mobileTotal && trackTotalWifi) {
                        flag = t.recordUsage(time, mobile, deltaRx, deltaTx, enabled, flag, "total traffic");
                        deltaWifiRx += deltaRx;
                        deltaWifiTx += deltaTx;
                    }

                    // The total baselines advance after every recorded update, on mobile as well
                    // as on WiFi.
                    lastTotalRx = lastSnapshot.totalRx;
                    totalTx = lastSnapshot.totalTx;
                } else {
                    Logger.logDebug("RO.DataTrace", getClass().getSimpleName()
                            + ": missing for total traffic");
                }
            }

            // With a caller-supplied list, that same list is used and extended in place below, so
            // the caller sees the added UIDs.
            ArrayList<Integer> uids;
            if (listedUids == null) {
                uids = new ArrayList<Integer>(entries.size());
            } else {
                uids = listedUids;
            }

            // A nonzero flag also visits every UID already in the trace, so all entries get the
            // update and not only the listed ones.
            if (flag != 0) {
                for (final Enumeration<Integer> e = entries.keys(); e.hasMoreElements(); ) {
                    final Integer uid = e.nextElement();
                    if (!uids.contains(uid)) {
                        uids.add(uid);
                    }
                }
            }

            updateUids(time, mobile, flag, uids);

            // Tethering deltas come from the interface monitor only below Android N; the active
            // tethering type gets the monitor's deltas and the other three entries are still
            // called with zero deltas and the same flag.
            if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N) {
                tetheringMonitor.detectInterface();
                if (tetheringMonitor.getTetheringType() == 1) {
                    // The hotspot entry is always recorded as mobile, while USB, Bluetooth and
                    // unknown tethering use the caller's network type.
                    updateTethering(5, tetheringMonitor.getDeltaRx(),
                            tetheringMonitor.getDeltaTx(), time, true, flag);
                } else {
                    updateTethering(5, 0, 0, time, true, flag);
                }
                if (tetheringMonitor.getTetheringType() == 2) {
                    updateTethering(7, tetheringMonitor.getDeltaRx(),
                            tetheringMonitor.getDeltaTx(), time, mobile, flag);
                } else {
                    updateTethering(7, 0, 0, time, mobile, flag);
                }
                if (tetheringMonitor.getTetheringType() == 3) {
                    updateTethering(10, tetheringMonitor.getDeltaRx(),
                            tetheringMonitor.getDeltaTx(), time, mobile, flag);
                } else {
                    updateTethering(10, 0, 0, time, mobile, flag);
                }
                if (tetheringMonitor.getTetheringType() == 4) {
                    updateTethering(11, tetheringMonitor.getDeltaRx(),
                            tetheringMonitor.getDeltaTx(), time, mobile, flag);
                } else {
                    updateTethering(11, 0, 0, time, mobile, flag);
                }
            }

            // The usage limits are refreshed after the entries change, so limit checks see the new
            // totals.
            TraceMonitor callback = TMCoreMediator.getSession();
            if (callback != null) {
                callback.getUsageLimitManager().refreshAll();
            }

            notifyChanged();

            time = SystemInfo.getElapsedRealtime();
            // The prefs backup runs at most about once per 60000 units of
            // SystemInfo.getElapsedRealtime(), so frequent updates do not write prefs each time.
            if (Math.abs(time - lastSaveTime) > 60000) {
                lastSaveTime = time;
                savePrefs();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logDebug("RO.DataTrace", "Trace.update: " + e.toString());
        }
    }

    /**
     * Records tethering deltas into the entry for the given UID, if that entry exists.
     */
    private void updateTethering(int uid, long deltaRx, long deltaTx, long time, boolean mobile, int flag) {
        UidTraffic t = entries.get(Integer.valueOf(uid));
        if (t != null) {
            t.recordUsage(time, mobile, deltaRx, deltaTx, enabled, flag, "tethering traffic");
        }
    }

    /**
     * Writes the accumulated deltas and the per-app snapshots. Each app record is
     * "uid|wifiRx|wifiTx|mobileRx|mobileTx", and records are joined by "#"; restoreAppCounters
     * parses exactly this format.
     */
    private void savePrefs() {
        try {
            PrefsEditor editor = new PrefsEditor();

            editor.put("bck.dmr", deltaMobileRx);
            editor.put("bck.dmt", deltaMobileTx);
            editor.put("bck.dwr", deltaWifiRx);
            editor.put("bck.dwt", deltaWifiTx);

            if (appSnapshots != null) {
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < appSnapshots.size(); i++) {
                    int uid = appSnapshots.keyAt(i);
                    TrafficSnapshot snapshot = appSnapshots.valueAt(i);
                    data.append(uid).append("|");
                    data.append(snapshot.wifiRx).append("|");
                    data.append(snapshot.wifiTx).append("|");
                    data.append(snapshot.mobileRx).append("|");
                    data.append(snapshot.mobileTx).append("#");
                }
                editor.put("bck.dapps", data.toString());
            }
            editor.apply();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logDebug("RO.DataTrace", "Update prefs: " + e.toString());
        }
    }

    /**
     * Records per-UID counters for each listed UID, creating entries on first traffic, and
     * collects non-empty snapshots of app UIDs for the preference backup.
     */
    private void updateUids(long time, boolean mobile, int flag, ArrayList<Integer> uids) {
        // Continues only for mobile with trackMobile set, or for WiFi with trackWifi set; any
        // other combination returns without touching the entries.
        if (!trackMobile || !mobile) {
            if (!trackWifi || mobile) {
                return;
            }
        }
        try {
            // Cleared first so the saved snapshot set reflects only this pass.
            appSnapshots.clear();
            long systemTime = SystemInfo.getCurrentTimeMillis();

            UidTraffic t;
            for (int uid : uids) {
                long rx = TrafficCounter.getRxBytes(uid, systemTime);
                long tx = TrafficCounter.getTxBytes(uid, systemTime);
                // UIDs whose counters show no bytes are skipped and get no entry.
                if (rx > 0 || tx > 0) {
                    try {
                        t = entries.get(Integer.valueOf(uid));
                    } catch (Exception e) {
                        TMCoreMediator.reportException(e);
                        Logger.logDebug("RO.DataTrace", "Trace.update (inner3): " + e.toString());
                        continue;
                    }
                    // A new entry is recorded before it is put in the map, so if recordUsage
                    // throws, the UID is left out.
                    if (t == null) {
                        try {
                            t = new UidTraffic(uid);
                            t.setContext(TMCoreMediator.getContext());
                            t.recordUsage(time, mobile, rx, tx, enabled, flag, null);
                            entries.put(Integer.valueOf(uid), t);
                            Logger.logVerbose("RO.DataTrace", "started trace: " + t.getName());
                        } catch (Exception e) {
                            TMCoreMediator.reportException(e);
                            Logger.logDebug("RO.DataTrace", "Trace.update (inner6): " + e.toString());
                            continue;
                        }
                    } else {
                        t.recordUsage(time, mobile, rx, tx, enabled, flag, null);
                    }

                    // UIDs up to 12, which include the total and tethering entries, are left out
                    // of the app backup.
                    if (uid > 12) {
                        TrafficSnapshot snapshot = t.getSnapshot();
                        if (snapshot.wifiRx > 0 || snapshot.wifiTx > 0 || snapshot.mobileRx > 0
                                || snapshot.mobileTx > 0) {
                            appSnapshots.put(uid, snapshot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logDebug("RO.DataTrace", "Trace.update (inner): " + e.toString());
        }
    }

    /**
     * Tells the current session, if one exists, to checkpoint after a change.
     */
    private void notifyChanged() {
        TraceMonitor callback = TMCoreMediator.getSession();
        if (callback != null) {
            callback.checkpoint();
        }
    }

    /**
     * Drops entries for UIDs above 12 that are not a known traffic type and have no package name;
     * UIDs of 100000 and above, the range assignUid draws from, are kept. If no package provider
     * exists, nothing is removed.
     */
    private void removeUnassignedUids() {
        PackageInfoProvider pi = ServiceRegistry.getPackageInfoProvider();
        if (pi == null) {
            return;
        }

        for (final Enumeration<Integer> e = entries.keys(); e.hasMoreElements(); ) {
            final Integer u = e.nextElement();
            int uid = u.intValue();
            if (uid > 12 && !TrafficTypes.isKnownType(uid)) {
                if (pi.getPackageNameForUid(uid) == null) {
                    if (uid < 100000) {
                        Logger.logWarn("RO.DataTrace", "remove unassigned UID " + u);
                        entries.remove(u);
                    }
                }
            }
        }
    }

    /**
     * Returns the trace information as a list.
     *
     * @return the trace.
     */
    public List<UidTraffic> getEntryList() {
        // flush runs first so that the view lists and bucket distribution are up to date; the
        // returned list is a new list holding the same entry objects.
        flush();
        return new ArrayList<UidTraffic>(entries.values());
    }

    /**
     * @return the trace.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, UidTraffic> getEntryMap() {
        // Shallow copy of the map, taken without the lock and without running flush.
        return new HashMap<Integer, UidTraffic>(entries);
    }

    /**
     * Rebuilds visibleEntries and entryNames for display: every visible, tracked entry is listed,
     * UIDs from 12 up are also summed into a system aggregate, and one derived "System Traffic"
     * entry is appended when a total entry exists.
     */
    @Override
    public void flush() {
        lock.lock();
        long time = 0;
        try {
            splitSamples();

            time = SystemInfo.getElapsedRealtime();
            Logger.logWarn("RO.DataTrace", "### start aggregating trace entries for view ###");

            // Aggregate of all app entries; it is only used to compute the remainder below and is
            // not added to the list itself.
            UidStats system = new UidStats(3, true, false);

            UidStats total = null;
            UidStats hotspot = null;
            UidStats other = null;
            UidStats unknown = null;
            UidStats tethering = null;

            removeUnassignedUids();

            // Both lists are replaced on every call, so a reader keeps the previous lists until it
            // asks again.
            int size = entries.size();
            visibleEntries = new ArrayList<UidStats>(size);
            entryNames = new ArrayList<String>(size);

            for (final Enumeration<Integer> e = entries.keys(); e.hasMoreElements(); ) {
                final Integer uid = e.nextElement();
                final UidTraffic entry = entries.get(uid);
                if (entry.hidden || !entry.isTracked()) {
                    continue;
                }
                UidStats stats = null;
                if (period == Period.Day) {
                    stats = entry.getDayStats();
                } else {
                    stats = entry.getStats(granularity);
                }

                // UIDs 1013 and 1019 count as apps here because they are at least 12.
                if (entry.getUid() >= 12) {
                    system.add(stats);
                } else {
                    if (entry.getUid() == 1) {
                        total = stats;
                    } else if (entry.getUid() == 5) {
                        hotspot = stats;
                    } else if (entry.getUid() == 7) {
                        other = stats;
                    } else if (entry.getUid() == 10) {
                        tethering = stats;
                    } else if (entry.getUid() == 11) {
                        unknown = stats;
                    }
                }

                visibleEntries.add(stats);
                String pkgName = ServiceRegistry.getPackageInfoProvider().getPackageNameForUid(
                        stats.getUid());
                if (pkgName == null) {
                    pkgName = "Package name unknown";
                }
                entryNames.add(pkgName);
            }

            // The remainder is total traffic minus apps minus the four tethering entries, clamped;
            // for example total 1000, apps 700, hotspot 200 and USB 50 leave 50 bytes listed under
            // UID 6.
            if (total != null) {
                UidStats extra = new UidStats(6, false, false);
                extra.copyFrom(total);
                extra.subtract(system);
                if (hotspot != null) {
                    extra.subtract(hotspot);
                }
                if (other != null) {
                    extra.subtract(other);
                }
                if (unknown != null) {
                    extra.subtract(unknown);
                }
                if (tethering != null) {
                    extra.subtract(tethering);
                }
                extra.clampNegative();
                visibleEntries.add(extra);
                String pkgName = TrafficTypes.getTypeName("System Traffic", extra.getUid());
                if (pkgName == null) {
                    pkgName = "Package name unknown";
                }
                entryNames.add(pkgName);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
        Logger.logWarn("RO.DataTrace",
                "### stop aggregating trace entries for view: "
                        + (SystemInfo.getElapsedRealtime() - time) + " ms ###");
    }

    /**
     * Takes a deep copy of every entry for backup and resets the live entry right after copying
     * it, so tracking continues from empty buckets; if an exception occurs, the copy stops and the
     * entries copied so far are returned.
     */
    private Hashtable<Integer, UidTraffic> copyEntries() {
        Hashtable<Integer, UidTraffic> copy = new Hashtable<Integer, UidTraffic>(entries.size());
        lock.lock();
        try {
            removeUnassignedUids();
            splitSamples();
            for (final Enumeration<Integer> e = entries.keys(); e.hasMoreElements(); ) {
                Integer key = e.nextElement();
                UidTraffic value = entries.get(key);
                copy.put(key, new UidTraffic(value));
                // The reset follows the copy, so the data moves into the backup and is not counted
                // twice by the next backup.
                value.reset();
            }
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
        return copy;
    }

    /**
     * Stores the copy prepared by shouldSerialize; called before it, this stores an empty or older
     * copy.
     */
    @Override
    public void persist(DataHelper db) throws Exception {
        db.storeConnections(savedEntries);
    }

    /**
     * Prepares a backup: records the date, moves the entry data into savedEntries, zeroes the
     * accumulated deltas and writes the current baselines and zero deltas to preferences, then
     * always returns true.
     */
    @Override
    public boolean shouldSerialize() {
        lastBackupDate = SystemInfo.getCurrentDate();
        savedEntries = copyEntries();
        deltaMobileRx = 0;
        deltaMobileTx = 0;
        deltaWifiRx = 0;
        deltaWifiTx = 0;
        try {
            PrefsEditor editor = new PrefsEditor();
            // Only positive baselines are stored; for a non-positive one the preference keeps its
            // previous value, such as the -1 written by start.
            if (mobileRx > 0) {
                editor.put("bck.mr", mobileRx);
            }
            if (mobileTx > 0) {
                editor.put("bck.mt", mobileTx);
            }
            if (lastTotalRx > 0) {
                editor.put("bck.tr", lastTotalRx);
            }
            if (totalTx > 0) {
                editor.put("bck.tt", totalTx);
            }
            // The deltas have just been zeroed, so this stores zeros and the next restore counts
            // only traffic after this backup.
            editor.put("bck.dmr", deltaMobileRx);
            editor.put("bck.dmt", deltaMobileTx);
            editor.put("bck.dwr", deltaWifiRx);
            editor.put("bck.dwt", deltaWifiTx);
            editor.apply();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return true;
    }

    /**
     * Releases the backup copy after persist has stored it.
     */
    @Override
    public void finish() {
        savedEntries.clear();
    }

    /**
     * Restores the trace from the database under the lock, adds traffic seen since the last backup
     * from preferences, runs one update and records whether the restore succeeded and how long it
     * took.
     */
    @Override
    public void setNetworkInfo(DataHelper db) {
        Logger.logInfo("RO.DataTrace", "start deserializing Trace => restore from db");
        long time = SystemInfo.getCurrentTimeMillis();
        long startNanos = SystemInfo.getNanoTime();

        lastRestoreDate = SystemInfo.getCurrentDate();
        boolean okay = false;
        lock.lock();
        try {
            // The default entries are rebuilt first; rows loaded from the database then replace
            // any default with the same UID.
            initDefaultEntries();
            UidTraffic t;
            int count = db.countTraceRows();
            int uid;
            for (int i = 0; i < count; i++) {
                t = new UidTraffic();
                // Row indices are 1-based, and loadFrom returns the UID the row belongs to.
                uid = t.loadFrom(db, i + 1);
                entries.put(Integer.valueOf(uid), t);
            }

            loadCounters(time);

            restoreAppCounters(time);

            // A nonzero flag makes the update run even without a UID list and include every
            // restored UID.
            updateTrace(SystemInfo.getCurrentTimeMillis(), NetworkUtil.isMobileData(false),
                    0x10);
            notifyChanged();
            okay = true;
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
        if (okay) {
            dbRestoreCount++;
        } else {
            dbRestoreFailures++;
        }
        // Duration is the difference of SystemInfo.getNanoTime() divided by 1E06, cast to int.
        lastRestoreDuration = (int) ((SystemInfo.getNanoTime() - startNanos) / 1E06);
        Logger.logInfo("RO.DataTrace", "stop deserializing Trace");
    }

    /**
     * Adds to the total entry the WiFi and mobile traffic that happened since the last backup, as
     * one bucket for each network type dated at the restore time.
     */
    private void loadCounters(long time) {
        UidTraffic t = entries.get(Integer.valueOf(1));
        if (t == null) {
            return;
        }

        UsageBucket mobileBucket = null;
        UsageBucket wifiBucket = null;

        try {
            // Missing keys give zero deltas and -1 baselines; a -1 baseline means the current
            // counters are not compared with it.
            deltaMobileRx = AppPrefs.getLong("bck.dmr", 0L);
            deltaMobileTx = AppPrefs.getLong("bck.dmt", 0L);
            deltaWifiRx = AppPrefs.getLong("bck.dwr", 0L);
            deltaWifiTx = AppPrefs.getLong("bck.dwt", 0L);

            long backupMobileRx = AppPrefs.getLong("bck.mr", -1L);
            long backupMobileTx = AppPrefs.getLong("bck.mt", -1L);

            long backupTotalRx = AppPrefs.getLong("bck.tr", -1L);
            long backupTotalTx = AppPrefs.getLong("bck.tt", -1L);

            if (deltaWifiRx < 0) {
                deltaWifiRx = 0;
            }
            if (deltaWifiTx < 0) {
                deltaWifiTx = 0;
            }
            // Stored WiFi deltas are used as they are; the counters are not read again for WiFi.
            if (deltaWifiRx > 0 || deltaWifiTx > 0) {
                wifiBucket = new UsageBucket(lastRestoreDate.getTime(), 0, 0, false, false);

                wifiBucket.rxBytes = deltaWifiRx;
                wifiBucket.txBytes = deltaWifiTx;
                wifiBucket.setRoaming(true);
            }

            long mobileDeltaRx = 0;
            long mobileDeltaTx = 0;
            readCounters(lastSnapshot);
            // The live mobile delta is the current counter minus the baseline saved at the last
            // backup.
            if (backupMobileRx >= 0 && backupMobileTx >= 0) {
                mobileDeltaRx = lastSnapshot.mobileRx - backupMobileRx;
                mobileDeltaTx = lastSnapshot.mobileTx - backupMobileTx;
            }

            long deltaTotalRx = 0;
            long deltaTotalTx = 0;
            if (backupTotalRx >= 0 && backupTotalTx >= 0) {
                deltaTotalRx = lastSnapshot.totalRx - backupTotalRx;
                deltaTotalTx = lastSnapshot.totalTx - backupTotalTx;
            }

            long mdTotal = mobileDeltaRx + mobileDeltaTx;
            long backupMdTotal = deltaMobileRx + deltaMobileTx;
            // The stored mobile delta is used instead when the live delta is smaller, as when the
            // counter reads lower than the baseline, or when it is more than 10% above the total
            // delta; with no total baseline the total delta is 0, so any positive live delta falls
            // back to the stored value.
            if (mdTotal < backupMdTotal || (mobileDeltaRx > deltaTotalRx * 1.1
                    || mobileDeltaTx > deltaTotalTx * 1.1)) {
                mobileDeltaRx = deltaMobileRx;
                mobileDeltaTx = deltaMobileTx;
            }

            if (mobileDeltaRx < 0) {
                mobileDeltaRx = 0;
            }
            if (mobileDeltaTx < 0) {
                mobileDeltaTx = 0;
            }

            // Only positive deltas produce a bucket; the bucket is flagged roaming, which
            // splitSamples reads as already handled.
            if (mobileDeltaRx > 0 || mobileDeltaTx > 0) {
                mobileBucket = new UsageBucket(lastRestoreDate.getTime(), 0, 0, true, false);
                mobileBucket.rxBytes = mobileDeltaRx;
                mobileBucket.txBytes = mobileDeltaTx;
                mobileBucket.roaming = true;
            }
        } catch (Exception e) {
            Logger.logDebug("RO.DataTrace", "Could not read prefs: " + e.toString());
        }

        // The entry is looked up again before the buckets are added.
        t = entries.get(Integer.valueOf(1));
        if (t != null) {
            if (wifiBucket != null) {
                t.addBucket(wifiBucket);
            }
            if (mobileBucket != null) {
                t.addBucket(mobileBucket);
            }
        }
    }

    /**
     * Parses the app snapshot string written by savePrefs and adds one bucket per record to that
     * UID's entry, creating the entry if needed; malformed records are skipped.
     */
    private void restoreAppCounters(long time) {
        String backupApps = AppPrefs.getString("bck.dapps", "");
        String[] records = backupApps.split("#");
        if (records == null || records.length <= 0) {
            return;
        }

        for (String entry : records) {
            if (entry == null || entry.length() <= 0) {
                continue;
            }
            // A record with anything other than five fields is skipped; for example
            // "10123|500|20|0|0" becomes UID 10123 with 500 and 20 bytes of WiFi traffic.
            String[] counters = entry.split("\\|");
            if (counters == null || counters.length != 5) {
                continue;
            }
            try {
                // Values are parsed as int, and a value outside int range raises
                // NumberFormatException, which skips only that record.
                int uid = Integer.valueOf(counters[0]).intValue();
                int rxWifi = Integer.valueOf(counters[1]).intValue();
                int txWifi = Integer.valueOf(counters[2]).intValue();
                int rxMobile = Integer.valueOf(counters[3]).intValue();
                int txMobile = Integer.valueOf(counters[4]).intValue();

                UidTraffic t = entries.get(Integer.valueOf(uid));
                if (t == null) {
                    t = new UidTraffic(uid);
                    t.setContext(TMCoreMediator.getContext());
                    entries.put(Integer.valueOf(uid), t);
                }

                // Each record adds at most one bucket: the WiFi bucket when it has bytes,
                // otherwise the mobile bucket; each bucket spans from time - 1 to time.
                if (rxWifi > 0 || txWifi > 0) {
                    UsageBucket bucket = new UsageBucket(time - 1, time, rxWifi, rxWifi, txWifi, txWifi, 3, 1, 1, true);
                    bucket.roaming = true;
                    bucket.valid = true;
                    bucket.initialized = false;

                    t.addBucket(bucket);
                } else if (rxMobile > 0 || txMobile > 0) {
                    UsageBucket bucket = new UsageBucket(time - 1, time, rxMobile, rxMobile, txMobile, txMobile, 1, 1, 1, true);
                    bucket.roaming = true;
                    bucket.valid = true;
                    bucket.initialized = false;

                    t.addBucket(bucket);
                }
            } catch (NumberFormatException e) {
                Logger.logDebug("RO.DataTrace", "Number format exception during restoreAppCounters");
            }
        }
    }

    /**
     * Refreshes the trace, then distributes each unprocessed total-traffic bucket over the app and
     * tethering buckets that start inside its time span, scaling them when their sum exceeds the
     * total. Processed buckets are flagged with setRoaming(true), then mergeSamples joins
     * neighbouring buckets.
     */
    void splitSamples() {
        UidTraffic t = entries.get(Integer.valueOf(1));

        // A forced update first, so that the last buckets include the current counters before they
        // are distributed.
        updateTrace(SystemInfo.getCurrentTimeMillis(), NetworkUtil.isMobileData(false),
                0x2);

        // The two queues order the same buckets by comparator mode 1 for Rx and mode 2 for Tx, and
        // this order decides which buckets are rescaled.
        PriorityQueue<UsageBucket> bucketsRx = new PriorityQueue<UsageBucket>(10, new BucketComparator(1));
        PriorityQueue<UsageBucket> bucketsTx = new PriorityQueue<UsageBucket>(10, new BucketComparator(2));

        List<UsageBucket> buckets = t.getBuckets();

        long rxTotal;
        long txTotal;

        long rxMax;
        long rxOrig;
        long txMax;
        long txOrig;
        boolean scaleRx;
        boolean scaleTx;

        Enumeration<Integer> e;
        // The last total bucket is skipped because it is still open; earlier buckets are handled
        // once, since processed ones already carry the roaming flag.
        for (int i = 0; i < buckets.size() - 1; i++) {
            UsageBucket b = buckets.get(i);
            if (!b.isRoaming()) {
                long rxBytes = 0;
                long txBytes = 0;

                // App UIDs (12 and up) and the four tethering UIDs are collected into the queues
                // and summed.
                for (e = entries.keys(); e.hasMoreElements(); ) {
                    final Integer uid = e.nextElement();
                    if (uid.intValue() >= 12 || uid.intValue() == 5 || uid.intValue() == 7
                            || uid.intValue() == 10 || uid.intValue() == 11) {
                        UidTraffic t2 = entries.get(uid);
                        UsageBucket tmp;
                        for (UsageBucket bi : t2.getBuckets()) {
                            tmp = bi;
                            if (!tmp.isRoaming()) {
                                if (tmp.startTime >= b.startTime
                                        && tmp.startTime < b.endTime) {

                                    bucketsRx.add(tmp);
                                    bucketsTx.add(tmp);
                                    rxBytes += tmp.getRxBytes();
                                    txBytes += tmp.getTxBytes();
                                }
                            }
                        }
                    } else if (uid.intValue() == 2) {
                        // shift some samples
                        UidTraffic t2 = entries.get(uid);
                        UsageBucket tmp;
                        for (UsageBucket bi : t2.getBuckets()) {
                            tmp = bi;
                            if (tmp.isRoaming()) {
                                continue;
                            }
                            // Any unflagged UID-2 bucket starting before this total bucket ends is
                            // flagged too, so it is not processed again.
                            if (tmp.startTime < b.endTime) {
                                tmp.setRoaming(true);
                            }
                        }
                    }
                }

                // The total bucket is flagged before the app buckets are scaled, so a later pass
                // does not pick it up again.
                b.setRoaming(true);

                rxTotal = b.getRxBytes();
                txTotal = b.getTxBytes();

                // Half of the total is the point where rescaling begins. Example: total Rx 1000
                // and app Rx 1500 gives rxMax 500; a first bucket of 300 stays as it is (rxOrig
                // 300), and a next bucket of 400 passes 500 and is scaled by (1500 - 300) / (1000
                // - 300), about 1.71.
                rxMax = rxTotal / 2;
                txMax = txTotal / 2;

                scaleRx = rxBytes > rxTotal;
                scaleTx = txBytes > txTotal;

                // buckets beyond half of the total are rescaled by the part not yet accounted for
                rxOrig = 0L;

                // Scaling happens only when the app sum exceeds the total; every polled bucket is
                // flagged in any case, so the queues empty and each bucket is handled once.
                while (bucketsRx.size() > 0) {
                    UsageBucket bx = bucketsRx.poll();
                    if (scaleRx && rxOrig + bx.getRxBytes() > rxMax) {
                        bx.scaleRx((double) (rxBytes - rxOrig) / (rxTotal - rxOrig));
                    } else {
                        rxOrig += bx.getRxBytes();
                    }
                    bx.setRoaming(true);
                }

                txOrig = 0L;
                // Same rule for sent bytes, using the Tx order and txMax.
                while (bucketsTx.size() > 0) {
                    UsageBucket bx = bucketsTx.poll();
                    if (scaleTx && bx.getTxBytes() + txOrig > txMax) {
                        bx.scaleTx((double) (txBytes - txOrig) / (txTotal - txOrig));
                    } else {
                        txOrig += bx.getTxBytes();
                    }
                    bx.setRoaming(true);
                }

                bucketsRx.clear();
                bucketsTx.clear();
            }
        }

        mergeSamples();
    }

    /**
     * For each entry whose newest bucket is not yet valid, walks backwards and merges adjacent
     * flagged buckets from the same network that are less than one hour apart and share the hour
     * of day; the walk stops at the first valid bucket.
     */
    private void mergeSamples() {
        UidTraffic t;
        List<UsageBucket> buckets;

        UsageBucket b;
        UsageBucket bPrev;

        int size;

        Calendar prev = new GregorianCalendar();
        Calendar current = new GregorianCalendar();

        for (final Enumeration<Integer> e = entries.keys(); e.hasMoreElements(); ) {
            final Integer uid = e.nextElement();
            t = entries.get(uid);

            if (t != null) {
                buckets = t.getBuckets();
                if (buckets != null) {
                    size = buckets.size();
                } else {
                    size = 0;
                }
                // Entries with fewer than two buckets have nothing to merge.
                if (buckets != null && size >= 2) {
                    b = buckets.get(size - 1);
                    // A valid newest bucket means the entry was already merged up to its end.
                    if (b.valid) {
                        continue;
                    }
                    current.setTimeInMillis(b.startTime);

                    for (int i = buckets.size() - 2; i >= 0; i--) {
                        bPrev = buckets.get(i);
                        prev.setTimeInMillis(bPrev.startTime);
                        // Buckets are merged only when both are flagged; otherwise the later
                        // bucket is marked valid and stays separate.
                        if (bPrev.isRoaming() && b.isRoaming()) {
                            if (bPrev.sameNetwork(b) && Math.abs(current.getTimeInMillis()
                                    - prev.getTimeInMillis()) < 3600000L
                                    && current.get(Calendar.HOUR_OF_DAY) == prev.get(Calendar.HOUR_OF_DAY)) {
                                bPrev.merge(b);
                                if (size > i + 1) {
                                    buckets.remove(i + 1);
                                }
                            } else {
                                b.valid = true;
                            }
                        }
                        // The walk stops at an earlier bucket that is already valid, so each call
                        // only looks at the unmerged tail.
                        if (bPrev.valid) {
                            break;
                        }
                        b = bPrev;
                        // The two Calendar objects are swapped rather than allocated, so current
                        // always holds the start of the bucket now in b.
                        Calendar tmp = current;
                        current = prev;
                        prev = tmp;
                    }
                }
            }
        }
    }

    /**
     * Sets the enabled value passed to every later recordUsage call.
     */
    @Override
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the day's usage from the total-traffic entry (UID 1).
     */
    @Override
    public com.tm.trace.TrafficCounters getUsageForDay(Calendar calendar) {
        return entries.get(Integer.valueOf(1)).getUsageForDay(
                calendar);

    }

    /**
     * Returns the WiFi receive bytes accumulated since the last backup or start, not the lifetime
     * total.
     */
    @Override
    public long getReceivedBytes() {
        return deltaWifiRx;
    }

    @Override
    public long getSentBytes() {
        return deltaWifiTx;
    }

    /**
     * @param trackMobile The trackMobile to set.
     */
    public void setTrackMobile(boolean trackMobile) {
        this.trackMobile = trackMobile;
    }

    /**
     * @param trackWifi The trackWifi to set.
     */
    public void setTrackWifi(boolean trackWifi) {
        this.trackWifi = trackWifi;
    }

    /**
     * @param trackTotalMobile The trackTotalMobile to set.
     */
    public void setTrackTotalMobile(boolean trackTotalMobile) {
        this.trackTotalMobile = trackTotalMobile;
    }

    /**
     * @param trackTotalWifi The trackTotalWifi to set.
     */
    public void setTrackTotalWifi(boolean trackTotalWifi) {
        this.trackTotalWifi = trackTotalWifi;
    }

    /**
     * Adds this trace to the network monitor's receiver listeners, so package add and remove
     * events reach it.
     */
    private void registerListener() {
        TMCoreMediator.getInstance().getNetworkMonitor().addReceiverListener(this);
    }

    /**
     * Unregisters this listener from the network monitor.
     */
    public void unregisterListener() {
        TMCoreMediator.getInstance().getNetworkMonitor().removeReceiverListener(this);
    }

    /**
     * For a removed package with an app-range UID (10000 and up), and only when UID cleanup is
     * enabled, the entry is moved to a new UID.
     */
    @Override
    public void onPackageRemoved(Intent intent) {
        try {
            if (uidIntentsEnabled && intent.hasExtra(Intent.EXTRA_UID)) {
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                if (uid >= 10000) {
                    assignUid(uid);
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Moves the entry of a removed UID to a new random UID marked as assigned, tells the data
     * collector about the change and rebuilds the view lists; the new UID keeps the data separate
     * from a later app that reuses the old UID.
     */
    private void assignUid(int uid) {
        try {
            lock.lock();
            if (!uidIntentsEnabled) {
                return;
            }
            // The new UID lies in 100000 to 199999, the range that removeUnassignedUids leaves
            // untouched.
            int assignedUid = (int) (Math.random() * 100000.0) + 100000;
            for (UidTraffic t : entries.values()) {
                if (t.getUid() == uid) {
                    t.setUid(assignedUid);
                    t.uidAssigned = true;
                    entries.remove(Integer.valueOf(uid));
                    entries.put(Integer.valueOf(assignedUid), t);
                    TMCoreMediator.getDataCollector().updateUid(uid, assignedUid);
                    flush();
                    // The loop must end after the map is changed, because the iterator over the
                    // Hashtable's values is fail-fast and would throw on the next step.
                    break;
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPackageAdded(Intent intent) {
    }

    @Override
    public String getTag() {
        return "RO.DataTrace";
    }
}
