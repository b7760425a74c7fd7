/*
 * Records one LTE serving cell: MCC, MNC, cell identity, physical cell id, tracking area code and,
 * when available, the EARFCN. Values come either from a legacy GsmCellLocation, which
 * CellInfo2.from uses when the network class is 4G, or from a CellIdentityLte. Equality combines
 * the inherited network type with the five ids. fill writes them after the base fields, and
 * toString returns that JSON as text.
 */
package com.tm.cellinfo;

import android.annotation.TargetApi;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.CellIdentityLte;

import com.tm.json.JsonObject;

public class LteCellInfo extends CellInfo2 {

    private int mcc = -1;
    private int mnc = -1;
    private int cellId = -1;
    private int physicalCellId = -1;
    private int trackingAreaCode = -1;
    private int earfcn = -1;

    private LteCellInfo() {
        type = RadioType.LTE;
    }

    /**
     * The legacy location yields only cid and lac, and the lac is stored as the tracking area
     * code. The physical cell id and EARFCN keep -1.
     */
    public LteCellInfo(android.telephony.gsm.GsmCellLocation cellLocation, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        cellId = cellLocation.getCid();
        trackingAreaCode = cellLocation.getLac();
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public LteCellInfo(CellIdentityLte identity) {
        this();
        if (identity != null) {
            mcc = identity.getMcc();
            mnc = identity.getMnc();
            cellId = identity.getCi();
            physicalCellId = identity.getPci();
            trackingAreaCode = identity.getTac();
            // getEarfcn exists only from Android N; before that the value stays -1.
            if(VERSION.SDK_INT >= VERSION_CODES.N) {
                earfcn = identity.getEarfcn();
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LteCellInfo that = (LteCellInfo) o;

        if (mcc != that.mcc) return false;
        if (mnc != that.mnc) return false;
        if (cellId != that.cellId) return false;
        // The physical cell id takes part in equality. Records from the legacy constructor hold -1
        // here, so they never equal an identity-based record with a real PCI.
        if (physicalCellId != that.physicalCellId) return false;
        if (trackingAreaCode != that.trackingAreaCode) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cellId;
        result = 31 * result + physicalCellId;
        // Mirrors the fields equals compares, leaving out the EARFCN.
        result = 31 * result + trackingAreaCode;
        return result;
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();
        fill(jsonObject);
        return jsonObject.toString();
    }

    @Override
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public void fill(JsonObject jsonObject) {
        super.fill(jsonObject);
        // Keys: "cc" MCC, "nc" MNC, "ci" cell id, "pi" physical cell id, "tc" tracking area code;
        // "f" follows only for a positive EARFCN.
        jsonObject.putLong("t", type.getCode()).putLong("cc", mcc).putLong("nc", mnc).putLong("ci", cellId).putLong("pi", physicalCellId).putLong("tc", trackingAreaCode);
        if(earfcn > 0) {
            jsonObject.putLong("f", earfcn);
        }
    }
}
