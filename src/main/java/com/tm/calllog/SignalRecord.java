/*
 * An in-call record that extends CallRecord with a SampleHistory, created empty for each record.
 * writeTo emits the start block, then the samples inside SIt, then the end block, in that order.
 */
package com.tm.calllog;

import com.tm.cellinfo.CellInfo2;
import com.tm.qos.SampleHistory;

import java.util.List;

public class SignalRecord extends CallRecord {

    /**
     * This is set only in the constructor, so callers of getSignalInfo fill the same instance that
     * writeTo later describes.
     */
    private SampleHistory signalInfo;

    public SignalRecord(long startTime, long endTime, List<CellInfo2> cells,
            int startSignal, StringBuilder note, int sdkVersion) {
        super(startTime, endTime, cells, startSignal, note, sdkVersion);
        signalInfo = new SampleHistory();
    }

    /**
     * @return the signalInfo
     */
    public SampleHistory getSignalInfo() {
        return signalInfo;
    }

    /**
     * Writes the start block, the signal samples (SIt) and the end block.
     *
     * @param jsWriter
     */
    public void writeTo(StringBuilder jsWriter) {
        super.serialize(jsWriter, "start");
        jsWriter.append("SIt{");
        jsWriter.append(signalInfo.describe());
        jsWriter.append("}");
        super.serialize(jsWriter, "end");
    }
}
