package com.tm.calllog;

import com.tm.cellinfo.CellInfo2;

import java.util.List;

public class MsisdnRecord extends CallRecord {

    private String msisdn;

    /**
     * Constructor
     */
    public MsisdnRecord(long startTime, long endTime, List<CellInfo2> resource,
            String msisdn, int startSignal, StringBuilder note, int sampleIndex) {
        super(startTime, endTime, resource, startSignal, note, sampleIndex);
        this.msisdn = msisdn;
    }

    /**
     * @return the msisdn
     */
    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Writes the start block.
     *
     * @param jsWriter
     */
    public void writeTo(StringBuilder jsWriter) {
        super.serialize(jsWriter, "start");
    }
}
