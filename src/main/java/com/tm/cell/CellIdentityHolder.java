/*
 * Converts a platform CellInfo into the matching CellInfo2 subtype for GSM, WCDMA, LTE or CDMA and
 * writes it into a JSON object under the key "cid". The identity stays null when the input is
 * null, when the SDK is below JELLY_BEAN_MR2, or when the cell info is of another type. In those
 * cases fill writes nothing.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import com.tm.cellinfo.CdmaCellInfo;
import com.tm.cellinfo.CellInfo2;
import com.tm.cellinfo.GsmCellInfo;
import com.tm.cellinfo.LteCellInfo;
import com.tm.cellinfo.WcdmaCellInfo;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;

public class CellIdentityHolder implements JsonBuildable {

    private CellInfo2 identity = null;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public CellIdentityHolder(CellInfo cellinfo) {

        // The runtime SDK check guards the cell identity getters; the TargetApi annotation alone
        // only silences lint and enforces nothing at runtime.
        if (cellinfo != null
                && ServiceRegistry.getSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (cellinfo instanceof CellInfoGsm) {
                CellInfoGsm gsmCell = (CellInfoGsm) cellinfo;
                identity = new GsmCellInfo(gsmCell.getCellIdentity());
            } else if (cellinfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdmaCell = (CellInfoWcdma) cellinfo;
                identity = new WcdmaCellInfo(wcdmaCell.getCellIdentity());
            } else if (cellinfo instanceof CellInfoLte) {
                CellInfoLte lteCell = (CellInfoLte) cellinfo;
                identity = new LteCellInfo(lteCell.getCellIdentity());
            } else if (cellinfo instanceof CellInfoCdma) {
                CellInfoCdma cdmaCell = (CellInfoCdma) cellinfo;
                identity = new CdmaCellInfo(cdmaCell.getCellIdentity());
            }
        }
    }

    /**
     * May return null; CellRecord stores this value as its cell identity.
     */
    public CellInfo2 getIdentity() {
        return identity;
    }

    @Override
    public void fill(JsonObject jo) {
        if (identity != null) {
            jo.putBuilt("cid", identity);
        }
    }

}
