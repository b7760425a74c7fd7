package com.tm.qos;

import android.telephony.ServiceState;

import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.common.Persistable;
import com.tm.config.TMCoreMediator;
import com.tm.monitor.CellListener;
import com.tm.network.SystemInfo;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sums, per day, the time the voice SIM spends in each service state (QosCounters, kept in the
 * QOS table for 35 days) and derives the network coverage from it. It follows the service state
 * while the session runs; time before the first known state is not counted.
 */
public class QosTracker implements CellListener, Persistable {

    private static final int KEPT_DAYS = 35;

    /** Keyed by day of the year, as the QOS table is. */
    private final TreeMap<Integer, QosCounters> days = new TreeMap<>();
    private final TreeSet<Integer> changedDays = new TreeSet<>();
    private int state = -1;
    private long since;

    public QosTracker() {
        DataHelper dataHelper = TMCoreMediator.getDataCollector();
        if (dataHelper != null) {
            dataHelper.loadQos(days);
        }
        TMCoreMediator.getInstance().getNetworkMonitor().addCellListener(this);
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceState serviceState) {
        account(SystemInfo.getCurrentTimeMillis());
        state = serviceState != null ? serviceState.getState() : -1;
    }

    /**
     * The share of in-service time in the time the radio was on (in service, out of service or
     * emergency only) over the kept days, in percent; null while no such time was counted.
     */
    public synchronized Double getUptimePercentage() {
        long now = SystemInfo.getCurrentTimeMillis();
        account(now);
        long inService = 0;
        long radioOn = 0;
        for (int i = 0; i < KEPT_DAYS; i++) {
            QosCounters counters = days.get(DateUtil.dayOfYear(now - i * 86400000L));
            if (counters != null) {
                inService += counters.getInService();
                radioOn += counters.getInService() + counters.getNoService() + counters.getEmergencyOnly();
            }
        }
        return radioOn > 0 ? 100.0 * inService / radioOn : null;
    }

    /**
     * Drops the counted days, as the QOS table is cleared.
     */
    public synchronized void clear() {
        days.clear();
        changedDays.clear();
        since = SystemInfo.getCurrentTimeMillis();
    }

    /**
     * Adds the whole seconds since the last accounting to the current state, split at midnight;
     * the milliseconds left over before midnight are dropped, the others count with the next
     * accounting.
     */
    private void account(long now) {
        if (state < 0) {
            since = now;
            return;
        }
        while (since < now) {
            long end = Math.min(now, DateUtil.endOfDay(since) + 1);
            int seconds = (int) ((end - since) / 1000);
            if (seconds == 0) {
                if (end < now) {
                    since = end;
                    continue;
                }
                break;
            }
            int day = DateUtil.dayOfYear(since);
            QosCounters counters = days.get(day);
            if (counters == null) {
                counters = new QosCounters();
                days.put(day, counters);
            }
            counters.add(state, seconds);
            changedDays.add(day);
            since += seconds * 1000L;
        }
    }

    @Override
    public String getTag() {
        return "RO.QosTracker";
    }

    /**
     * Writes the rows of the days counted since the last persist.
     */
    @Override
    public synchronized void persist(DataHelper helper) {
        account(SystemInfo.getCurrentTimeMillis());
        for (Integer day : changedDays) {
            helper.storeQos(days.get(day), day, KEPT_DAYS);
        }
        changedDays.clear();
    }

    @Override
    public synchronized boolean shouldSerialize() {
        return state >= 0 || !changedDays.isEmpty();
    }

    @Override
    public void finish() {
        TMCoreMediator.getInstance().getNetworkMonitor().removeCellListener(this);
    }
}
