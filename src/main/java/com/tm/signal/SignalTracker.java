package com.tm.signal;

import android.telephony.CellInfo;

import com.tm.cell.CellRecord;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;

import java.util.List;

/**
 * SignalTracker tracks active signals.
 */
public class SignalTracker {

    private CellSwitchCounter signalStrengthTracker;

    private CellSwitchCounter cellTracker;

    private CellSignal current;

    public SignalTracker() {
        signalStrengthTracker = new CellSwitchCounter(true, "SSC");
        cellTracker = new CellSwitchCounter(false, "CIC");
        current = new CellSignal();
    }

    public CellSignal getCurrent() {
        return this.current;
    }

    /**
     * Every polled signal is counted by the signal strength tracker. It becomes current unless
     * only the cell tracker is enabled for the current network class.
     */
    public void update(CellSignal cellSignal) {

        recordSignal(cellSignal, signalStrengthTracker);

        int networkType = NetworkTypeResolver.getNetworkSubtype();
        int nwIndex = NetworkTypeResolver.getNetworkClass(networkType).ordinal();

        // This is equivalent to "not (cell tracker enabled and signal strength tracker
        // disabled)", the exact complement of the condition in processCellEvent. Exactly one
        // path owns current.
        if (signalStrengthTracker.isEnabled(nwIndex)
                || (!signalStrengthTracker.isEnabled(nwIndex)
                && !cellTracker.isEnabled(nwIndex))) {
            setCurrent(cellSignal);
        }
    }

    /**
     * All records from one batch share the same timestamp.
     */
    public void updateCellInfo(List<CellInfo> info) {
        if (info == null) {
            return;
        }

        final long now = SystemInfo.getCurrentTimeMillis();
        for (CellInfo inf : info) {
            CellRecord cr = new CellRecord(now, inf, CellRecord.Source.SIGNAL_STRENGTH);
            processCellEvent(cr);
        }
    }

    private void processCellEvent(CellRecord cellInfo) {
        if (cellInfo != null) {
            CellSignal signal = cellInfo.getSignal();
            int networkType = NetworkTypeResolver.getNetworkSubtype();
            if (signal != null) {
                recordSignal(signal, cellTracker);

                int nwIndex = NetworkTypeResolver.getNetworkClass(networkType).ordinal();

                if (!signalStrengthTracker.isEnabled(nwIndex) && cellTracker.isEnabled(nwIndex)) {
                    setCurrent(signal);
                }
            }
        }
    }

    private void setCurrent(CellSignal current) {
        this.current = current;
    }

    /**
     * The value recorded is the dBm, so 99 is counted too.
     */
    private void recordSignal(CellSignal cellSignal, CellSwitchCounter counter) {
        if (counter != null) {
            counter.recordLevel(cellSignal.getDbm());
        }
    }
}
