/*
 * Keeps a text log of default-network callbacks on API 24 and up, and each line also carries the
 * last data cell, the last data signal and the service state. register adds this object as a
 * cell-info listener and default network callback and records START; unregister undoes both and
 * records STOP. Each event goes through the synchronized recordEventDetail, which appends up to 50
 * lines plus one limit marker. It then lets flushEvents send the whole list as an NwOb payload and
 * empty it. getLogText returns the lines not yet sent.
 */
package com.tm.trace;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.ServiceState;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.monitor.CellInfoListener;
import com.tm.network.SystemInfo;
import com.tm.report.ReportBuilder;
import com.tm.signal.CellSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * This class records network activity by registering a callback with
 * system. The check is performed on API level 24+.
 */
@TargetApi(value = 21)
public class NetworkEventTracer extends ConnectivityManager.NetworkCallback implements CellInfoListener {

    /**
     * Holds at most 51 lines, 50 events plus the LIMIT_REACHED marker; later events are dropped
     * until a flush empties the list.
     */
    private List<String> events = new ArrayList<>();
    /**
     * Time of the previous recorded event, not of the last send.
     */
    private long lastFlushTime = 0L;

    /**
     * Last signal and cell state whose network types include DATA; null until one arrives.
     */
    private CellSignal signal = null;
    private CellState cellState = null;

    /**
     * Constructor
     */
    public NetworkEventTracer() {
        //do nothing
    }

    /**
     * Register to the cell location changes, and for network
     * events via the N+ API
     */
    @TargetApi(value = 24)
    public void register() {
        // Below API 24 nothing is registered and no START line is written.
        if (ServiceRegistry.getSdkVersion() >= 24) {
            TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
            ServiceRegistry.getConnectivityProvider().registerDefaultNetworkCallback(this);
            recordEvent(NetworkEvent.START);
        }
    }

    /**
     * Unregister from cell location changes, and stop listening for
     * network changes via the N+ API
     */
    @TargetApi(value = 24)
    public void unregister() {
        if (ServiceRegistry.getSdkVersion() >= 24) {
            TMCoreMediator.getInstance().getNetworkMonitor().removeCellInfoListener(this);
            ServiceRegistry.getConnectivityProvider().unregisterNetworkCallback2(this);
            recordEvent(NetworkEvent.STOP);
        }
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        recordNetworkEvent(NetworkEvent.ON_AVAILABLE, network);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);

        // The detail ends up as ex{max{ms}} in the event line.
        StringBuilder sb = new StringBuilder(128);
        sb.append("max{");
        sb.append(maxMsToLive);
        sb.append("}");

        recordEventDetail(NetworkEvent.ON_LOSING, network, sb.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        recordNetworkEvent(NetworkEvent.ON_LOST, network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        recordEvent(NetworkEvent.ON_UNAVAILABLE);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        //do nothing
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
        //do nothing
    }

    private void recordEvent(NetworkEvent event) {
        recordNetworkEvent(event, null);
    }

    private void recordNetworkEvent(NetworkEvent event, Network network) {
        recordEventDetail(event, network, "");
    }

    private synchronized void recordEventDetail(NetworkEvent event, Network network, String eventDetails) {

        String line = buildEventLine(event, network, eventDetails);

        // The 51st call adds the marker in place of its own line; the size then stays at 51, so
        // every later line is discarded.
        if (events.size() < 50) {
            events.add(line);
        } else if (events.size() == 50) {
            events.add(buildEventLine(NetworkEvent.LIMIT_REACHED, null, ""));
        }

        // Runs even when the line was dropped, so it still moves lastFlushTime.
        flushEvents(events);
    }

    private String buildEventLine(NetworkEvent event, Network network, String eventDetails) {

        NetworkInfo nwInfo = null;

        // START, STOP and ON_UNAVAILABLE pass no network, so describeNetworkInfo gets null for
        // them.
        if (network != null) {
            nwInfo = ServiceRegistry.getConnectivityProvider().getNetworkInfo2(network);
        }

        StringBuilder sb = new StringBuilder(128);

        // Line shape: e{ev{code}ts{time}nwi{info}} followed by the optional ex{}, c{}cOp{}cTs{},
        // the signal's own text and sa{service state}.
        sb.append("e{");

        try {
            sb.append("ev{");
            sb.append(event.getCode());
            sb.append("}");
            sb.append("ts{");
            sb.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()));
            sb.append("}");
            sb.append("nwi{");
            sb.append(ReportBuilder.describeNetworkInfo(nwInfo).toString());
            sb.append("}");

            if (eventDetails != null && eventDetails.length() > 0) {
                sb.append("ex{");
                sb.append(eventDetails);
                sb.append("}");
            }

            if (cellState != null) {
                sb.append("c{");
                sb.append(cellState.toString());
                sb.append("}");
                sb.append("cOp{");
                sb.append(cellState.getNetworkInfo().toLogString());
                sb.append("}");
                sb.append("cTs{");
                sb.append(DateUtil.formatTimestamp(cellState.getTime()));
                sb.append("}");
            }

            if (signal != null) {
                sb.append(signal.toLogString());
            }

            ServiceState s = TMCoreMediator.getInstance().getServiceState();

            if (s != null) {
                sb.append("sa{");
                sb.append(s.getState());
                sb.append("}");
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            // Closes e{ even when a step throws, so a failing line still ends with a brace and
            // holds whatever was appended before the failure.
            sb.append("}");
        }

        return sb.toString();
    }

    /**
     * Flush event logs
     *
     * @param events The list of events
     */
    private void flushEvents(
            List<String> events) {
        long nowTs = SystemInfo.getCurrentTimeMillis();

        // lastFlushTime is set on every call, so the list is sent only when ten minutes passed
        // since the previous event: events at 12:00 and 12:05 stay, and one at 12:16 sends all
        // three.
        if (Math.abs(nowTs - lastFlushTime) >= 10 * 60 * 1000L && !events.isEmpty()) {
            // getLogText takes the monitor that recordEventDetail already holds, which works
            // because Java monitors are reentrant.
            TMCoreMediator.getInstance().sendPayload("NwOb", getLogText());
            events.clear();
        }
        lastFlushTime = nowTs;
    }

    /**
     * The events recorded since the last flush, in order (the connection test reports them too).
     */
    public synchronized String getLogText() {
        StringBuilder sb = new StringBuilder(1024);
        for (String s : events) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onCellLocationChanged(CellState c) {
        // Updates only for cells that carry DATA; any other cell leaves the earlier data cell in
        // place.
        cellState = c.getNetworkTypes().contains(CellRecord.NetworkType.DATA) ? c : cellState;
    }

    @Override
    public void onSignalStrengthChanged(CellSignal sig) {
        signal = sig.getNetworkTypes().contains(CellRecord.NetworkType.DATA) ? sig : signal;
    }

    @Override
    public void onCellInfoChanged(CellRecord newCell) {
        //do nothing
    }

    /**
     * The codes, not the ordinals, are written into ev{}.
     */
    private enum NetworkEvent {
        START(0),
        STOP(1),
        ON_AVAILABLE(2),
        ON_LOSING(3),
        ON_LOST(4),
        ON_UNAVAILABLE(5),
        ON_CAPABILITIES_CHANGED(6),
        ON_LINK_PROPS_CHANGED(7),
        LIMIT_REACHED(8);

        int code;


        NetworkEvent(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

}
