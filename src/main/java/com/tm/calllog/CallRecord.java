package com.tm.calllog;

import android.net.TrafficStats;

import com.tm.cellinfo.CellInfo2;
import com.tm.common.DateUtil;
import com.tm.json.JsonObject;

import java.util.List;

/**
 * One phase of a call (pre-call, in-call or post-call): its start, given when the phase opens,
 * and its end, copied from the start of the next phase. Each side holds the time, the mobile
 * data byte counters, the signal level in dBm and a note (the radio network type).
 */
public abstract class CallRecord {

    private long startTime;
    private long endTime;
    private final long rxBytesStart;
    private final long txBytesStart;
    private long rxBytesEnd;
    private long txBytesEnd;
    private final String startNote;
    /**
     * Until setEndNote, the end side writes n{}.
     */
    private String endNote = "";
    private final int startSignal;
    private int endSignal;
    private final List<CellInfo2> cells;
    private final int sdkVersion;

    CallRecord(long startTime, long endTime, List<CellInfo2> cells, int startSignal, StringBuilder note,
            int sdkVersion) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.cells = cells;
        this.startSignal = startSignal;
        // A null note is written as n{}.
        this.startNote = note == null ? "" : note.toString();
        this.sdkVersion = sdkVersion;
        // The byte counters are read when the record is built, not at startTime. The end counters
        // and end signal stay 0 until their setters run.
        this.rxBytesStart = TrafficStats.getMobileRxBytes();
        this.txBytesStart = TrafficStats.getMobileTxBytes();
    }

    /**
     * Writes one side of the record as block{t{..}rx{..}tx{..}sig{..}n{..}}; the start side also
     * holds the platform level and the cells seen when the phase opened.
     */
    void serialize(StringBuilder sb, String blockName) {
        // Only the exact name "start" writes the start side; any other name writes the end side.
        boolean start = "start".equals(blockName);
        sb.append(blockName).append('{');
        sb.append("t{").append(DateUtil.formatTimestamp(start ? startTime : endTime)).append('}');
        sb.append("rx{").append(start ? rxBytesStart : rxBytesEnd).append('}');
        sb.append("tx{").append(start ? txBytesStart : txBytesEnd).append('}');
        sb.append("sig{").append(start ? startSignal : endSignal).append('}');
        sb.append("n{").append(start ? startNote : endNote).append('}');
        if (start) {
            sb.append("sdk{").append(sdkVersion).append('}');
            // The JSON is appended through its string form, and only on the start side.
            sb.append(new JsonObject().putList("cells", cells));
        }
        sb.append('}');
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** Rounded to whole seconds: 2000 to 5400 ms gives 3. */
    public int getDurationSeconds() {
        // Halves round up: 1500 ms gives 2. An end before the start gives a negative count.
        return Math.round((endTime - startTime) / 1000f);
    }

    public long getRxBytesStart() {
        return rxBytesStart;
    }

    public void setRxBytesEnd(long rxBytesEnd) {
        this.rxBytesEnd = rxBytesEnd;
    }

    public long getTxBytesStart() {
        return txBytesStart;
    }

    public void setTxBytesEnd(long txBytesEnd) {
        this.txBytesEnd = txBytesEnd;
    }

    public String getStartNote() {
        return startNote;
    }

    public void setEndNote(String endNote) {
        this.endNote = endNote;
    }

    public int getStartSignal() {
        return startSignal;
    }

    public void setEndSignal(int endSignal) {
        this.endSignal = endSignal;
    }
}
