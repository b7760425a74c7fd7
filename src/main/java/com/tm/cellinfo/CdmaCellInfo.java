/*
 * Records one CDMA serving cell (base station, network and system ids, plus the base station's
 * latitude and longitude) from either a legacy CdmaCellLocation or a CellIdentityCdma. It adds
 * these to the timestamp and network state that CellInfo2 captures at construction. Equality and
 * hashing use the inherited network type plus the three ids only. fill writes the base fields
 * first and then these values under short keys, and toString returns that same JSON as text.
 */
package com.tm.cellinfo;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.telephony.CellIdentityCdma;

import com.tm.json.JsonObject;

public class CdmaCellInfo extends CellInfo2 {

    /**
     * The ids stay -1 when the source passed in is null, so -1 marks a value that was never read.
     */
    private int baseStationId = -1;

    private int networkId = -1;

    private int systemId = -1;

    /**
     * Coordinates default to 0 rather than -1 and are kept only for output; they take no part in
     * equality.
     */
    private int latitude = 0;

    private int longitude = 0;

    /**
     * Every public constructor chains here, after CellInfo2's constructor has taken its snapshot,
     * so the radio type is always CDMA.
     */
    private CdmaCellInfo() {
        type = RadioType.CDMA;
    }

    public CdmaCellInfo(android.telephony.cdma.CdmaCellLocation cellLocation) {
        this();
        if (cellLocation != null) {
            baseStationId = cellLocation.getBaseStationId();
            networkId = cellLocation.getNetworkId();
            systemId = cellLocation.getSystemId();
            latitude = cellLocation.getBaseStationLatitude();
            longitude = cellLocation.getBaseStationLongitude();
        }
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public CdmaCellInfo(CellIdentityCdma identity) {
        this();
        if (identity != null) {
            baseStationId = identity.getBasestationId();
            networkId = identity.getNetworkId();
            systemId = identity.getSystemId();
            latitude = identity.getLatitude();
            longitude = identity.getLongitude();
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CdmaCellInfo that = (CdmaCellInfo) o;

        // Latitude and longitude are not compared, so two readings of the same cell with different
        // coordinates are equal.
        if (baseStationId != that.baseStationId) return false;
        if (networkId != that.networkId) return false;
        if (systemId != that.systemId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Only the fields that equals compares are mixed in, so equal objects hash alike.
        result = 31 * result + baseStationId;
        result = 31 * result + networkId;
        result = 31 * result + systemId;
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
    public void fill(JsonObject jsonObject) {
        super.fill(jsonObject);
        // "t" carries the radio type code, which is 1 here; coordinates go out as "la" and "lo"
        // even when they are still 0.
        jsonObject.putLong("t", type.getCode()).putLong("bi", baseStationId).putLong("ni", networkId).putLong("si", systemId).putLong("la", latitude).putLong("lo", longitude);
    }
}
