/*
 * A pre-call record that adds a number string to the common CallRecord data. CallSession reads
 * that number through getMsisdn for redial matching, and writeTo serializes only the start block.
 */
package com.tm.calllog;

import com.tm.cellinfo.CellInfo2;

import java.util.List;

public class MsisdnRecord extends CallRecord {

    private String msisdn;

    /**
     * Constructor
     */
    public MsisdnRecord(long startTime, long endTime, List<CellInfo2> cells,
            String msisdn, int startSignal, StringBuilder note, int sdkVersion) {
        super(startTime, endTime, cells, startSignal, note, sdkVersion);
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
