/*
 * Base snapshot of the serving cell. The constructor stamps the current time, the radio subtype,
 * the connected subtype and whether mobile data is connected. Subclasses set type and add
 * radio-specific ids. The factory from maps a legacy CellLocation to a subclass. A CDMA location
 * goes straight to CdmaCellInfo. A GSM location is dispatched by the current network class to the
 * GSM, WCDMA or LTE record, using the operator's MCC and MNC. Anything else yields a plain
 * CellInfo2. fill writes the base fields, and each subclass calls it before adding its own.
 */
package com.tm.cellinfo;

import android.telephony.CellLocation;

import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.system.OperatorInfo;

public class CellInfo2 implements JsonBuildable {

    public enum RadioType {
        NOT_SPECIFIED(0),
        CDMA(1),
        GSM(2),
        WCDMA(3),
        LTE(4);

        private final int code;

        RadioType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Package-private so that the subclasses' private constructors can set it; a plain CellInfo2
     * keeps NOT_SPECIFIED, which is code 0.
     */
    RadioType type = RadioType.NOT_SPECIFIED;

    private final long timestamp;

    private final int networkType;

    private final int connectedSubtype;

    private final boolean mobileConnected;

    /**
     * A null location, or a location type other than CDMA or GSM, still gives a base record with
     * the current network state, never null.
     */
    @SuppressWarnings("deprecation")
    public static CellInfo2 from(CellLocation cellLocation) {
        if (cellLocation == null) {
            return new CellInfo2();
        }
        if (cellLocation instanceof android.telephony.cdma.CdmaCellLocation) {
            return new CdmaCellInfo((android.telephony.cdma.CdmaCellLocation) cellLocation);
        } else if (cellLocation instanceof android.telephony.gsm.GsmCellLocation) {
            // The legacy GSM location carries no MCC or MNC, so both are read from the current
            // network operator and handed to the subclass.
            OperatorInfo operatorInfo = NetworkUtil.getNetworkOperator();
            int mcc = operatorInfo.getMcc();
            int mnc = operatorInfo.getMnc();
            // The class comes from the subtype at this moment. For example, a GsmCellLocation read
            // while the subtype is classed 3G becomes a WcdmaCellInfo, and an unclassified subtype
            // falls to a plain record.
            switch (NetworkTypeResolver.getNetworkClass(NetworkTypeResolver.getNetworkSubtype())) {
                case CLASS_2G:
                    return new GsmCellInfo((android.telephony.gsm.GsmCellLocation) cellLocation, mcc, mnc);
                case CLASS_3G:
                    return new WcdmaCellInfo((android.telephony.gsm.GsmCellLocation) cellLocation, mcc, mnc);
                case CLASS_4G:
                    return new LteCellInfo((android.telephony.gsm.GsmCellLocation) cellLocation, mcc, mnc);
                default:
                    return new CellInfo2();
            }
        } else {
            return new CellInfo2();
        }
    }

    /**
     * All four values describe the moment the object is built, not the moment the cell location
     * was obtained.
     */
    public CellInfo2() {
        timestamp = SystemInfo.getCurrentTimeMillis();
        networkType = NetworkTypeResolver.getRadioSubtype();
        connectedSubtype = NetworkTypeResolver.getConnectedSubtype();
        mobileConnected = NetworkUtil.isMobileData(true);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellInfo2 cellInfo2 = (CellInfo2) o;
        // Only the radio subtype is compared; timestamp, connected subtype and mobile state are
        // ignored, so snapshots taken at different times can be equal.
        return networkType == cellInfo2.networkType;
    }

    @Override
    public int hashCode() {
        return networkType;
    }


    @Override
    public void fill(JsonObject jsonObj) {
        // Keys: "ts" timestamp, "ntt" radio subtype, "ntc" connected subtype, "mc"
        // mobile-connected flag.
        jsonObj.putTimestamp("ts", timestamp).putLong("ntt", networkType).putLong("ntc", connectedSubtype).putBoolean("mc", mobileConnected);
    }
}
