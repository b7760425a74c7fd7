package com.tm.calllog;

import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.cellinfo.CellInfo2;
import com.tm.common.DataHelper;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.l.b.phone.ClassifyTask;
import com.tm.l.b.probe.ServiceProbe;
import com.tm.location.LocTrafficMediator;
import com.tm.monitor.CallStateListener;
import com.tm.monitor.CellInfoListener;
import com.tm.monitor.CellListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.prefs.AppPrefs;
import com.tm.signal.CellSignal;
import com.tm.t.platform.TelephonyProvider;
import com.tm.traffic.history.UsageCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The session's call collector. It follows the call state into CallSessions: ringing opens the
 * pre-call phase (MsisdnRecord), off-hook the in-call phase (SignalRecord, which takes the signal
 * samples) and idle the post-call phase (ServiceRecord, which takes the service states). A call in
 * its post-call phase is a post-call ticket; POSTCALL_MILLIS later the call log rows since the
 * call are read and classified, the call's records go into the next report, its CDRs are stored
 * and it is CLOSED.
 */
public class CallStateTracker implements CallStateListener, CellListener, CellInfoListener, CallLogCollector {

    public enum CallPhase {
        UNKNOWN,
        PRECALL,
        INCALL,
        POSTCALL,
        CLOSED
    }

    private static final long POSTCALL_MILLIS = 10000L;

    private final UsageCollector usageCollector;
    private final List<CallSession> postCallTickets = new ArrayList<>();
    private CallSession current;
    private CellSignal lastSignal;
    private CellInfo2 lastCell;

    public CallStateTracker(DataHelper dataHelper) {
        usageCollector = new UsageCollector(dataHelper);
        ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        registry.addCallStateListener(this);
        registry.addCellListener(this);
        registry.addCellInfoListener(this);
    }

    /**
     * Drops the calls waiting in their post-call phase, so that nothing of them is stored.
     */
    public synchronized void clearPostCallTickets() {
        postCallTickets.clear();
    }

    @Override
    public synchronized void onCallStateChanged(int state, String incomingNumber) {
        long now = SystemInfo.getCurrentTimeMillis();
        if (state == TelephonyManager.CALL_STATE_RINGING && current == null) {
            current = open();
            current.setPreCall(new MsisdnRecord(now, now, cells(), incomingNumber, signalDbm(), note(),
                    ServiceRegistry.getSdkVersion()));
            current.setCallPhase(CallPhase.PRECALL);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK
                && (current == null || current.getCallPhase() == CallPhase.PRECALL)) {
            if (current == null) {
                current = open();
            }
            current.setInCall(new SignalRecord(now, now, cells(), signalDbm(), note(), ServiceRegistry.getSdkVersion()));
            current.setCallPhase(CallPhase.INCALL);
        } else if (state == TelephonyManager.CALL_STATE_IDLE && current != null) {
            current.setPostCall(new ServiceRecord(now, now, cells(), signalDbm(), note(), ServiceRegistry.getSdkVersion()));
            current.setCallPhase(CallPhase.POSTCALL);
            // the pre- and in-call details go out now, the post-call part when the call closes
            trace(current, false);
            postCallTickets.add(current);
            current = null;
            Schedulers.mainThread().schedule(new Runnable() {
                @Override
                public void run() {
                    closeTickets();
                }
            }, POSTCALL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceState serviceState) {
        long now = SystemInfo.getCurrentTimeMillis();
        for (CallSession ticket : postCallTickets) {
            ticket.getPostCall().getServiceState().add(now, serviceState);
        }
    }

    @Override
    public synchronized void onSignalStrengthChanged(CellSignal signal) {
        lastSignal = signal;
        if (current != null && current.getCallPhase() == CallPhase.INCALL) {
            current.getInCall().getSignalInfo().addSample(signal);
        }
    }

    @Override
    public synchronized void onCellLocationChanged(CellState state) {
        lastCell = CellInfo2.from(state != null ? state.getLocation() : null);
        if (current != null) {
            current.addCell(lastCell);
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord record) {
    }

    /**
     * Reads the call log rows since the oldest waiting call and has them classified; report()
     * closes the calls. Without rows they are closed at once.
     */
    private void closeTickets() {
        long since;
        synchronized (this) {
            if (postCallTickets.isEmpty()) {
                return;
            }
            // the log row of a call carries its start, a little before the session saw it
            since = Math.max(AppPrefs.getLastCallLogAppend(), postCallTickets.get(0).getStartTime() - 60000L);
        }
        HashMap<Long, CallLogEntry> rows = readCallLog(since);
        if (rows.isEmpty()) {
            report(rows);
        } else {
            new ClassifyTask(this).execute((Object[]) new HashMap[]{rows});
        }
    }

    private HashMap<Long, CallLogEntry> readCallLog(long since) {
        HashMap<Long, CallLogEntry> rows = new HashMap<>();
        if (!TMCoreMediator.getPermissionChecker().hasCallLog()) {
            return rows;
        }
        TelephonyProvider voiceSim = ServiceRegistry.getVoiceSim();
        String simCountry = voiceSim != null ? voiceSim.getSimCountryIso() : "";
        String[] columns = {CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER};
        try (Cursor cursor = TMCoreMediator.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                columns, CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                rows.put(cursor.getLong(0), new CallLogEntry(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getString(3), simCountry));
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return rows;
    }

    /**
     * Each waiting call takes the rows from its start on as its timeline, the last of them as its
     * record; then it is closed.
     */
    @Override
    public synchronized void report(HashMap<Long, CallLogEntry> entries) {
        long lastRow = AppPrefs.getLastCallLogAppend();
        for (CallSession ticket : postCallTickets) {
            TreeMap<Long, CallLogEntry> timeline = new TreeMap<>();
            for (Map.Entry<Long, CallLogEntry> row : entries.entrySet()) {
                if (row.getKey() >= ticket.getStartTime() - 60000L) {
                    timeline.put(row.getKey(), row.getValue());
                }
                lastRow = Math.max(lastRow, row.getKey());
            }
            if (!timeline.isEmpty()) {
                ticket.setLastRecord(timeline.lastEntry().getValue());
            }
            ticket.setTimeline(timeline);
            close(ticket);
        }
        postCallTickets.clear();
        AppPrefs.setLastCallLogAppend(lastRow);
    }

    private void close(CallSession ticket) {
        ticket.getPostCall().setEndTime(ticket.toRelativeTime(SystemInfo.getElapsedRealtime()));
        ticket.checkRedial(AppPrefs.getLastNrHash(), AppPrefs.getLastNrHashTimestamp());
        ticket.setCallPhase(CallPhase.CLOSED);
        trace(ticket, true);
        usageCollector.collect(new CallSession[]{ticket});
    }

    /**
     * Hands the call's records to the next report: the full dump of the current phase, and on
     * closing the summary (TCRL) first.
     */
    private static void trace(CallSession session, boolean closing) {
        StringBuilder record = new StringBuilder();
        if (closing) {
            session.writeSummary(record);
            send(record);
            record.setLength(0);
        }
        session.writeFullDump(record, ServiceProbe.ProbeState.UNKNOWN);
        send(record);
    }

    /** A record written as tag{...} goes to the core's trace sink as (tag, ...). */
    private static void send(StringBuilder record) {
        int open = record.indexOf("{");
        TMCoreMediator.getInstance().sendPayload(record.substring(0, open), record.substring(open + 1, record.length() - 1));
    }

    /** A new call at the current place (home, work, roaming or elsewhere), from the current cell on. */
    private CallSession open() {
        LocTrafficMediator mediator = TMCoreMediator.getInstance().getLocTrafficMediator();
        CallSession session = new CallSession(mediator != null ? mediator.getPlace() : LocTrafficMediator.Place.SPENT_OUT);
        if (lastCell != null) {
            session.addCell(lastCell);
        }
        return session;
    }

    private List<CellInfo2> cells() {
        return lastCell != null ? Collections.singletonList(lastCell) : Collections.<CellInfo2>emptyList();
    }

    private int signalDbm() {
        return lastSignal != null ? lastSignal.getDbm() : 0;
    }

    /** The radio network type at the phase boundary. */
    private static StringBuilder note() {
        return new StringBuilder().append(NetworkTypeResolver.getRadioSubtype());
    }
}
