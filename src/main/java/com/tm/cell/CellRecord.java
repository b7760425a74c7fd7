package com.tm.cell;

import android.telephony.CellInfo;

import com.tm.cellinfo.CellInfo2;
import com.tm.common.DateUtil;
import com.tm.signal.CellSignal;

/**
 * Record of a cell state and its signal strength at a given time stamp.
 */
public class CellRecord {

    private CellState cellState;
    private CellInfo2 cellIdentity;
    private CellSignal signal;
    private long time;
    private Source source;

    /**
     * Origin of the data held by a record.
     */
    public enum Source {
        CELL_INFO(0),
        CELL_LOCATION(1),
        SIGNAL_STRENGTH(2);

        private final int value;
        Source(int value) {
            this.value = value;
        }
    }

    public enum NetworkType {
        VOICE(0),
        DATA(1),
        SMS(2),
        UNKNOWN(3),
        NOT_IN_SERVICE(4);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Creates a new record for the indicated time stamp, signal strength and cell
     * state.
     */
    public CellRecord(long timestamp, CellSignal signal, CellState state, Source source) {
        time = timestamp;
        // Starts from an empty CellInfo2, as no platform cell info exists for this source.
        cellIdentity = new CellInfo2();
        this.cellState = state;
        this.signal = signal;
        this.source = source;
        // State must be non-null here, or this line throws before the record is usable.
        this.signal.setOperator(cellState.provider);
    }

    /**
     * Creates a new record for the indicated time stamp and {@link CellInfo}.
     */
    public CellRecord(long timestamp, CellInfo cellinfo, Source source) {
        time = timestamp;
        // May be null when the cell type is not recognised or the API level is below 18.
        cellIdentity = new CellIdentityHolder(cellinfo).getIdentity();
        cellState = CellState.fromCellInfo(cellinfo);
        signal = CellSignal.fromCellInfo(cellinfo);
        this.source = source;
        // Links the signal to the operator of the derived state; fromCellInfo always returns a
        // state, so this cannot see a null one.
        signal.setOperator(cellState.provider);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellRecord that = (CellRecord) o;
        // records taken within one second of each other count as equal if their cell state matches
        return (Math.abs(getTime() - that.getTime()) > 1000) ? false
                : getCellState().equals(that.getCellState());
    }

    @Override
    public int hashCode() {
        // The hash mixes in the exact time, so two records that equals() accepts can still hash
        // apart; avoid them as hash keys.
        return (int) (getTime() ^ (getTime() >>> 32)) * 31 + getCellState().hashCode();
    }

    public long getTime() {
        return time;
    }

    public CellState getCellState() {
        return cellState;
    }

    public boolean isFrom(Source source) {
        return this.source == source;
    }

    public CellSignal getSignal() {
        return signal;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Time stamp: ");
        sb.append(DateUtil.formatDateTime(time));
        if (cellState != null) {
            sb.append(" ROCellLocation: ");
            sb.append(cellState.toString());
        }
        if (signal != null) {
            sb.append(" ROSignalStrength: ");
            sb.append(signal.toString());
        }
        return sb.toString();
    }
}
