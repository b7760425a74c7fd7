/*
 * Keeps a list of running apps chosen by refresh. buildUsageMap reads per-uid rx/tx totals through
 * TrafficCounter for those apps and for the system traffic type ids, and adds a tethering entry
 * from TetheringTrafficMonitor before Android N. Both methods synchronize on this instance around
 * trackedApps, so a refresh and a build never walk or rebuild the list at the same time.
 */
package com.tm.background;

import android.annotation.SuppressLint;
import android.os.Build;

import com.tm.common.ProcessInfo;
import com.tm.common.TrafficTypes;
import com.tm.config.TMCoreMediator;
import com.tm.config.TrafficCounter;
import com.tm.network.SystemInfo;
import com.tm.trace.TetheringTrafficMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the traffic of running apps and of the system traffic types,
 * keyed by uid.
 */
public class UidUsageCollector {
    private List<ProcessInfo> trackedApps;
    private TetheringTrafficMonitor tracker;

    public UidUsageCollector() {
        trackedApps = new ArrayList<ProcessInfo>();
        tracker = new TetheringTrafficMonitor();
    }

    /**
     * Clears the list first, so a null running-app list leaves nothing tracked. An app is kept
     * when either counter reads non-negative.
     */
    public synchronized void refresh() {
        trackedApps.clear();
        List<ProcessInfo> apps = SystemInfo.getRunningApps();
        if (apps == null){
            return ;
        }
        long now = SystemInfo.getCurrentTimeMillis();
        for (ProcessInfo p : apps){
            int uid = p.uid;
            long rx = TrafficCounter.getRxBytes(uid, now);
            long tx = TrafficCounter.getTxBytes(uid, now);
            if (rx >= 0 || tx >= 0){
                trackedApps.add(p);
            }
        }
    }
    
    /*
     * Return a set of resource consumption record
     */

    @SuppressLint("UseSparseArrays")
    HashMap<Integer, UidUsage> buildUsageMap() {
        // Every entry in one map shares the same timestamp, taken once here.
        HashMap<Integer, UidUsage> appTraffic = new HashMap<Integer, UidUsage>();
        long now = SystemInfo.getCurrentTimeMillis();
        try {
            synchronized (this) {
                if (trackedApps != null) {
                    for (ProcessInfo p : trackedApps){
                        Long rx = TrafficCounter.getRxBytes(p.uid, now);
                        Long tx = TrafficCounter.getTxBytes(p.uid, now);
                        // Only uids with a positive count in either direction are recorded.
                        if (rx > 0 || tx > 0) {
                            appTraffic.put(p.uid, new UidUsage(now, p.uid, p.importance, rx, tx));
                        } 
                    }
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        
        for (int typeId: TrafficTypes.getSystemTypeIds()){
            // The counter is queried with the absolute id, but the entry is keyed and labelled by
            // the id as given. For example, type id -3 is read as 3 and stored under -3.
            Long rx = TrafficCounter.getRxBytes(Math.abs(typeId), now);
            Long tx = TrafficCounter.getTxBytes(Math.abs(typeId), now);
            if (rx > 0 || tx > 0) {
                UidUsage usage = new UidUsage(now, typeId, -1, rx, tx);
                /* an app entry with the same key is kept */
                if (!appTraffic.containsKey((typeId))) {
                    appTraffic.put(typeId, usage);
                }
            }
        }
        
        // Before Android N, uid -5 is filled from the tracker whenever no counter supplied it,
        // even if both deltas are zero. detectInterface runs before the deltas are read.
        if (isPreNougat() && !appTraffic.containsKey(-5)) {
            /* Before Android N, the usage of uid -5 is taken from the tracker */
            tracker.detectInterface();
            UidUsage tethering = new UidUsage(now, -5, -1, tracker.getDeltaRx(), tracker.getDeltaTx());
            appTraffic.put(-5, tethering);
        }
        return appTraffic;
    }

    private boolean isPreNougat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
