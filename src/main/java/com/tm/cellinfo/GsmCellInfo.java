/*
 * Records one GSM serving cell: MCC, MNC, cell id, LAC and, when available, the ARFCN. Values come
 * either from a legacy GsmCellLocation, with MCC and MNC supplied by the caller, or from a
 * CellIdentityGsm. Equality combines the inherited network type with MCC, MNC, cell id and LAC.
 * fill appends these after the base fields, and toString returns that JSON as text.
 */
package com.tm.cellinfo;

import android.annotation.TargetApi;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.CellIdentityGsm;

import com.tm.json.JsonObject;

public class GsmCellInfo extends CellInfo2 {

    private int mcc = -1;
    private int mnc = -1;
    private int cellId = -1;
    private int lac = -1;
    /**
     * Stays -1 unless a CellIdentityGsm is given on Android N or later.
     */
    private int arfcn = -1;

    private GsmCellInfo() {
        type = RadioType.GSM;
    }

    /**
     * MCC and MNC are stored even when cellLocation is null; only the cell id and LAC then stay
     * -1.
     */
    public GsmCellInfo(android.telephony.gsm.GsmCellLocation cellLocation, int mcc, int mnc) {
        this();
        this.mcc = mcc;
        this.mnc = mnc;
        if (cellLocation != null) {
            cellId = cellLocation.getCid();
            lac = cellLocation.getLac();
        }
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR1)
    public GsmCellInfo(CellIdentityGsm identity) {
        this();
        if (identity != null) {
            mcc = identity.getMcc();
            mnc = identity.getMnc();
            cellId = identity.getCid();
            lac = identity.getLac();
            // getArfcn exists only from Android N, so older devices keep -1.
            if(VERSION.SDK_INT >= VERSION_CODES.N) {
                arfcn = identity.getArfcn();
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GsmCellInfo that = (GsmCellInfo) o;

        // The ARFCN is not compared, so the same cell seen with and without a frequency is equal.
        if (mcc != that.mcc) return false;
        if (mnc != that.mnc) return false;
        if (cellId != that.cellId) return false;
        if (lac != that.lac) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cellId;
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
        jsonObject.putLong("t", type.getCode()).putLong("lc", lac).putLong("ci", cellId).putLong("cc", mcc).putLong("nc", mnc);
        // The frequency key "f" is written only for a positive value, so both the -1 default and 0
        // are left out of the JSON.
        if(arfcn > 0) {
            jsonObject.putLong("f", arfcn);
        }
    }

}
