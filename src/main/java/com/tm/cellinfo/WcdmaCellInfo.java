/*
 * Records one WCDMA (UMTS) serving cell: MCC, MNC, LAC, the full cell id as reported, and, when
 * available, the UARFCN. splitCellId derives a 16-bit cell id and an RNC id from the full id.
 * Values come from a legacy GsmCellLocation with caller-supplied MCC and MNC, or from a
 * CellIdentityWcdma. Equality uses the inherited network type plus MCC, MNC, full cell id and LAC.
 * fill serializes the full id rather than the split parts.
 */
package com.tm.cellinfo;

import android.annotation.TargetApi;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.CellIdentityWcdma;

import com.tm.json.JsonObject;

public class WcdmaCellInfo extends CellInfo2 {

    private int mcc = -1;
    private int mnc = -1;
    private int cellId = -1;
    private int lac = -1;
    private int uarfcn = -1; // similar to earfcn
    /**
     * The raw cid as reported; cellId and rncId are only ever derived from it by splitCellId.
     */
    private int fullCellId = -1;
    private int rncId = -1;

    private WcdmaCellInfo() {
        type = RadioType.WCDMA;
    }

    public WcdmaCellInfo(android.telephony.gsm.GsmCellLocation cellLocation, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        if (cellLocation != null) {
            fullCellId = cellLocation.getCid();
            lac = cellLocation.getLac();
            // The split must run after fullCellId is assigned, because it reads only that field.
            splitCellId();
        }
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public WcdmaCellInfo(CellIdentityWcdma identity) {
        this();
        if (identity != null) {
            mcc = identity.getMcc();
            mnc = identity.getMnc();
            fullCellId = identity.getCid();
            lac = identity.getLac();
            splitCellId();
            if(VERSION.SDK_INT >= VERSION_CODES.N) {
                uarfcn = identity.getUarfcn();
            }
        }
    }

    // Splits the full cell id into its lower 16 bits (cell id) and the upper bits (RNC id).
    private void splitCellId() {
        // Example: 1715004 (0x1A2B3C) gives cellId 11068 (0x2B3C) and rncId 26 (0x1A). An id of
        // 500 fits in 16 bits, so cellId equals the full id and rncId is -1. Negative ids set both
        // to -1. Because the value is non-negative, the right shift cannot pull in sign bits.
        if(fullCellId >= 0) {
            int hexCid = fullCellId;
            cellId = hexCid & 0xffff;
            hexCid = hexCid & 0xffff0000;
            if(cellId != fullCellId) {
                rncId = hexCid >> 16;
            } else {
                rncId = -1;
            }
        } else {
            cellId = -1;
            rncId = -1;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WcdmaCellInfo that = (WcdmaCellInfo) o;

        if (mcc != that.mcc) return false;
        if (mnc != that.mnc) return false;
        // The full id determines both split parts, so they need no separate comparison; the UARFCN
        // is not compared.
        if (fullCellId != that.fullCellId) return false;
        if (lac != that.lac) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + fullCellId;
        result = 31 * result + lac;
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
        // "ci" carries the full cell id, not the lower 16 bits, and neither cellId nor rncId is
        // written out.
        jsonObject.putLong("t", type.getCode()).putLong("lc", lac).putLong("ci", fullCellId).putLong("cc", mcc).putLong("nc", mnc);
        // Only a positive UARFCN is written, so a missing frequency leaves out key "f".
        if(uarfcn > 0) {
            jsonObject.putLong("f", uarfcn);
        }
    }
}
