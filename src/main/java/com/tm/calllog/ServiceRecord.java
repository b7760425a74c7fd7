package com.tm.calllog;

import com.tm.cellinfo.CellInfo2;
import com.tm.qos.ServiceStateBuffer;

import java.util.List;

/**
 * Container for tcrl callStage->postCall events
 */
public class ServiceRecord extends CallRecord {

    private ServiceStateBuffer serviceState;

    public ServiceRecord(long startTime, long endTime, List<CellInfo2> cells,
            int startSignal, StringBuilder note, int sdkVersion) {
        super(startTime, endTime, cells, startSignal, note, sdkVersion);
        serviceState = new ServiceStateBuffer();
    }

    /**
     * @return the serviceState
     */
    public ServiceStateBuffer getServiceState() {
        return serviceState;
    }

    /**
     * Writes the start block, the service states (STt) and the end block.
     *
     * @param jsWriter
     */
    public void writeTo(StringBuilder jsWriter) {
        super.serialize(jsWriter, "start");
        jsWriter.append("STt{");
        jsWriter.append(serviceState.serialize());
        jsWriter.append("}");
        super.serialize(jsWriter, "end");
    }
}
