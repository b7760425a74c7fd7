/*
 * Writes device-state events as brace-delimited text payloads under tag J. These cover battery
 * level changes between a snapshot and its finish, cell snapshots at most every 15 minutes, doze,
 * power save and roaming changes, and detector results that arrive through the Handler. Each
 * record gets a t{} field from appendHeader or appendCommonState and is sent by sendLog. In
 * journey configurations it also keeps a timeline of cell hashes by wall-clock time. reportIfDue
 * hands this timeline to a MobilityDetectorTask every two hours, and flushTimeline hands it to a
 * MobilityDetector at once; both trim the live timeline to its last half hour.
 */
package com.tm.trace;

import android.os.Handler;
import android.os.Message;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.ConnectionState;
import com.tm.common.DateUtil;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryStates.DozeState;
import com.tm.trace.battery.BatteryStates.PowerSaveState;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.location.IoDetector;
import com.tm.location.MobilityDetector;
import com.tm.location.MobilityDetectorTask;
import com.tm.monitor.CellInfoListener;
import com.tm.monitor.RoamingStateListener;
import com.tm.monitor.ScreenListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.roaming.RoamingDetector;
import com.tm.signal.CellSignal;

import java.util.SortedMap;
import java.util.TreeMap;

public class DeviceStateTracer implements Handler.Callback, ReportSource, ScreenListener, RoamingStateListener, CellInfoListener {

    /**
     * Message code registered with the IoDetector listener; handleMessage ignores any other code.
     */
    private final int eventType = 2;
    private final Handler handler = new Handler(this);
    /**
     * Elapsed-realtime of the last detector trigger; its start value of 0 makes the first
     * toggleSnapshot trigger one.
     */
    private long lastLogTime = 0L;
    private long lastCheckTime = 0L;
    /**
     * Wall-clock time of the last timeline hand-off, starting at construction.
     */
    private long lastSampleTime = 0L;
    private final long periodMs = 60 * 1000L;
    private final long longPeriodMs = 15 * 60 * 1000L;
    private final long sessionPeriodMs = 2 * 60 * 60 * 1000L;
    private final long halfHourMs = 30 * 60 * 1000L;
    private long lastCellLogTime = 0L;
    private final TelephonyProvider telephony = ServiceRegistry.getSimApi();
    private final TMCoreMediator manager = TMCoreMediator.getInstance();
    /**
     * Null unless the configuration is journey; flushTimeline, reportIfDue and
     * onCellLocationChanged skip timeline work while it is null.
     */
    private TreeMap<Long, Integer> timeline = null;
    private final int maxTimelineSize = 1000;
    /**
     * Guards timeline between cell callbacks, which add to it, and trimTimeline, which removes
     * from it.
     */
    private final Object lock = new Object();

    private IoDetector sink;

    /**
     * Set by toggleSnapshot and cleared by toggleSnapshot or finishSnapshot; times come from
     * elapsed realtime, so wall-clock changes don't skew the measured duration.
     */
    private DeviceStateTracer.Snapshot pendingSnapshot = null;

    /**
     * Internal class for battery level and timestamp deltas
     */
    private class Snapshot {
        private long timestamp;
        private int level;

        public Snapshot(long ts, int lvl) {
            timestamp = ts;
            level = lvl;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Constructor
     *
     * @param io the detector that is triggered for event snapshots
     */
    public DeviceStateTracer(IoDetector io) {
        sink = io;
        lastSampleTime = SystemInfo.getCurrentTimeMillis();
        if (TMCoreMediator.getConfiguration().isJourney()) {
            timeline = new TreeMap<>();
        }

        TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
        TMCoreMediator.getInstance().getNetworkMonitor().addScreenListener(this);
        TMCoreMediator.getInstance().getNetworkMonitor().addRoamingStateListener(this);

    }

    /**
     * Record a snapshot of the current time and battery level. When called
     * while a snapshot is pending, the pending snapshot is discarded.
     */
    public void toggleSnapshot() {
        long now = SystemInfo.getElapsedRealtime();

        // take a new snapshot
        if (pendingSnapshot == null) {
            pendingSnapshot = new DeviceStateTracer.Snapshot(now, getBatteryLevel());
        }
        // clear the current snapshot
        else {
            pendingSnapshot = null;
        }

        // schedule a new event log snap-shot every minute
        if (Math.abs(now - lastLogTime) > periodMs) {
            lastLogTime = now;
            sink.addListener(DeviceStateTracer.class.getName(), handler, eventType);
            sink.triggerDetection(DeviceStateTracer.class.getName());

            if (manager == null) {
                return;
            }
        }
    }

    /**
     * The counterpart to toggleSnapshot, i.e. it logs the battery level
     * change since the pending snapshot and clears it
     * @see #toggleSnapshot()
     */
    public void finishSnapshot() {
        long now = SystemInfo.getElapsedRealtime();
        int level = getBatteryLevel();

        if (pendingSnapshot == null) {
            return;
        }

        // A pending snapshot whose level is unchanged is cleared below without writing a log.
        if (Math.abs(pendingSnapshot.getLevel() - level) > 0) {

            StringBuilder sb = new StringBuilder();
            sb = appendHeader(sb, 1, SystemInfo.getCurrentTimeMillis());
            appendInterval(sb, pendingSnapshot, new DeviceStateTracer.Snapshot(now, level));

            if (sb != null) {
                sendLog(sb);
            }
        }

        pendingSnapshot = null;
    }

    private void appendInterval(StringBuilder sb, DeviceStateTracer.Snapshot from, DeviceStateTracer.Snapshot to) {
        if (from == null || to == null) {
            return;
        }

        // Whole seconds, rounded, written in hex: 90500 ms gives 90.5, which rounds to 91 and is
        // written as 5b, so a drop from 80 to 79 reads bi2{5b|80|79}.
        long duration = Math.round((to.getTimestamp() - from.getTimestamp()) / 1000.0);

        sb.append("bi2{");
        sb.append(Long.toHexString(duration));
        sb.append("|");
        sb.append(from.getLevel());
        sb.append("|");
        sb.append(to.getLevel());
        sb.append("}");
    }

    @Override
    public void onDozeStateChanged(DozeState state) {
        // Written as doz{st{ordinal}t{..}bi{..}nwt{..}}, so the code written depends on the order
        // in which the enum constants are declared.
        StringBuilder sb = new StringBuilder();
        sb.append("doz{");
        sb.append("st{");
        sb.append(state.ordinal());
        sb.append("}");
        appendCommonState(sb);
        sb.append("}");
        sendLog(sb);
    }

    @Override
    public void onPowerSaveChanged(PowerSaveState state) {
        // Same layout as the doze record, under psm.
        StringBuilder sb = new StringBuilder();
        sb.append("psm{");
        sb.append("st{");
        sb.append(state.ordinal());
        sb.append("}");
        appendCommonState(sb);
        sb.append("}");
        sendLog(sb);
    }

    private void appendCommonState(StringBuilder sb) {
        sb.append("t{");
        sb.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()));
        sb.append("}");
        sb.append("bi{");
        sb.append(getBatteryLevel());
        sb.append("}");
        sb.append("nwt{");
        sb.append(NetworkTypeResolver.getNetworkSubtype());
        sb.append("}");
    }

    private TreeMap<Long, Integer> trimTimeline(long ts) {
        TreeMap<Long, Integer> result = null;
        SortedMap<Long, Integer> sortedMap;

        synchronized (lock) {
            // The clone keeps the whole timeline and is what the detectors receive; only the live
            // map loses the old keys.
            result = (TreeMap<Long, Integer>) timeline.clone();
            if (result == null) {
                return null;
            }
            // headMap excludes its bound: at ts 10:00, an entry at 9:20 is removed from the live
            // map and one at 9:45 stays, while the returned copy keeps both.
            sortedMap = result.headMap(ts - (halfHourMs));

            if (sortedMap != null) {
                // make sure,the main timeline only holds the latest half-hour
                for (Long timestamp : sortedMap.keySet()) {
                    if (timeline.containsKey(timestamp)) {
                        timeline.remove(timestamp);
                    }
                }
            }
            return result;
        }
    }

    public void flushTimeline() {
        if (timeline != null) {
            // Resets the two-hour clock, so reportIfDue won't hand over the same data again right
            // away.
            lastSampleTime = SystemInfo.getCurrentTimeMillis();
            TreeMap<Long, Integer> result = trimTimeline(lastSampleTime);
            MobilityDetector detector = new MobilityDetector(this.getTag());
            // Runs detection on the caller's thread, whereas reportIfDue uses a task.
            detector.detect(result);
        }
    }

    public void reportIfDue() {
        if (timeline == null) {
            return;
        }

        long now = SystemInfo.getCurrentTimeMillis();

        // sessionPeriodMs is two hours, and the hand-off only happens when a cell change arrives
        // after that time.
        if (now - lastSampleTime > sessionPeriodMs) {
            lastSampleTime = now;
            TreeMap<Long, Integer> result = trimTimeline(now);
            if (result != null) {
                MobilityDetectorTask task = new MobilityDetectorTask(this.getTag());
                task.execute(result);
            }
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord newCell) {
        // do nothing
    }

    @Override
    public void onCellLocationChanged(CellState c) {

        try {
            if (manager != null && c != null) {

                // collect a cell snap-shot every 15 min
                long now = SystemInfo.getCurrentTimeMillis();
                // Logs at most one cell snapshot per 15 minutes, with header event 6.
                if (now - lastCellLogTime > longPeriodMs) {
                    lastCellLogTime = now;

                    StringBuilder sb = new StringBuilder();
                    sb = appendHeader(sb, 6, SystemInfo.getCurrentTimeMillis());
                    sb = appendCellInfo(c, sb);

                    if (sb != null) {
                        sendLog(sb);
                    }
                }

                if (timeline != null) {
                    // make sure we don't grow the timeline to dramatic sizes
                    if (timeline.size() <= maxTimelineSize) {
                        synchronized (lock) {
                            // Stores the cell state's hash code rather than the state itself,
                            // keyed by wall-clock time.
                            timeline.put(SystemInfo.getCurrentTimeMillis(), c.hashCode());
                        }
                    }

                    // report the timeline if it is due
                    reportIfDue();
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);

        }
    }

    @Override
    public void onSignalStrengthChanged(CellSignal sig) {
        // ignore
    }

    @Override
    public void onRoamingStateChanged(RoamingDetector.RoamingState rs) {
        logServiceState(rs);
    }


    public void logServiceState(RoamingDetector.RoamingState rs) {

        // Builds rsc{t{..}roa{code}nwt{subtype}c{|..}}, and the cell part is only added when a
        // telephony provider was available at construction.
        StringBuilder sb = new StringBuilder(1024);
        sb.append("rsc{");

        sb.append("t{");
        sb.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()));
        sb.append("}");

        sb.append("roa{");
        sb.append(rs.getCode());
        sb.append("}");
        sb.append("nwt{");
        sb.append(NetworkTypeResolver.getNetworkSubtype());
        sb.append("}");

        if (telephony != null) {
            sb = appendCellInfo(TMCoreMediator.getCellState(telephony), sb);
        }

        sb.append("}");

        sendLog(sb);
    }

    private StringBuilder appendCellInfo(CellState cs, StringBuilder sb) {

        if (cs == null) {
            return sb;
        }

        // The bar comes before the ConnectionState text, which update fills from the cell state
        // and the current roaming flag.
        sb.append("c{|");

        ConnectionState cell = new ConnectionState();
        cell.update(cs, NetworkUtil.isRoaming());
        sb.append(cell.toString());
        sb.append("}");

        return sb;
    }

    private StringBuilder appendHeader(StringBuilder sb, int eventType, long ts) {
        // Returns null on null input, and callers check the builder before sending.
        if (sb == null) {
            return null;
        }

        // Writes t{formatted time|event type}; the types used here are 1 for a battery interval, 5
        // for a detector result and 6 for a cell snapshot.
        sb.append("t{");
        sb.append(DateUtil.formatTimestamp(ts));
        sb.append("|");
        sb.append(eventType);
        sb.append("}");

        return sb;
    }


    private void sendLog(StringBuilder sb) {
        TMCoreMediator m = TMCoreMediator.getInstance();

        if (m != null) {
            m.sendPayload(this.getTag(), sb.toString());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Only results for eventType are logged, with header 5 and the message object appended
            // as text.
            if (msg.what == eventType) {

                StringBuilder sb = new StringBuilder();
                sb = appendHeader(sb, 5, SystemInfo.getCurrentTimeMillis());
                sb.append(msg.obj);

                sendLog(sb);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    /**
     * The battery level comes from the mediator's current battery record.
     */
    private int getBatteryLevel() {
        return TMCoreMediator.getInstance().getBatteryState().getLevel();
    }

    @Override
    public String getVersion() {
        return "v{1}";
    }

    @Override
    public MessageHeader getMetadata() {
        return null;
    }

    @Override
    public String getTag() {
        // Tag used by sendLog and passed to both mobility detectors.
        return "J";
    }

}
