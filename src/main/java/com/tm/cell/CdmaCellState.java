/*
 * Holds a CDMA cell as five ints: system, network and base station ids, plus base station latitude
 * and longitude. They are filled from a platform cell location, a platform cell info or a
 * '#'-separated string. After reading the ints, the constructors rebuild the platform location
 * from them and compute validity. toString writes the ints in the order the string constructor
 * reads them, so CellState.parse can restore a saved state.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.common.DateUtil;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.system.OperatorInfo;

public class CdmaCellState extends CellState {

    private int baseStationId, systemId, networkId, latitude, longitude;

    /**
     * The base constructor has already run and added UNKNOWN, so the set holds UNKNOWN plus voice,
     * data and SMS. The operator set by the base constructor is replaced by a network-sourced one.
     */
    private CdmaCellState() {
        radioType = NetworkTypeResolver.NetworkType.CDMA;
        networkTypes.add(CellRecord.NetworkType.VOICE);
        networkTypes.add(CellRecord.NetworkType.DATA);
        networkTypes.add(CellRecord.NetworkType.SMS);
        provider = new OperatorInfo(OperatorInfo.OperatorSource.NETWORK);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    CdmaCellState(CdmaCellLocation location) {
        this();

        this.location = location;
        baseStationId = location.getBaseStationId();
        systemId = location.getSystemId();
        networkId = location.getNetworkId();
        latitude = location.getBaseStationLatitude();
        longitude = location.getBaseStationLongitude();

        // Replaces the location stored above with a fresh one built from the copied ints.
        updateLocation();
        valid = isValid();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    CdmaCellState(CellInfo cellinfo) {
        this();
        // Callers must pass a CellInfoCdma, as buildFromCellInfo does; any other type fails this
        // cast.
        CellIdentityCdma identityCdma = ((CellInfoCdma) cellinfo).getCellIdentity();
        if (identityCdma == null) {
            // Without an identity, the ids stay zero, location stays null, valid stays false and
            // time stays the creation time.
            return;
        }
        baseStationId = identityCdma.getBasestationId();
        systemId = identityCdma.getSystemId();
        networkId = identityCdma.getNetworkId();
        latitude = identityCdma.getLatitude();
        longitude = identityCdma.getLongitude();
        updateLocation();
        valid = isValid();
        time = DateUtil.toWallClockTime(cellinfo.getTimeStamp());
    }

    CdmaCellState(String[] fields) {
        this();

        // Any other field count leaves all ids at zero. A non-numeric field resets all five, so
        // "1#2#x#4#5" gives an invalid state rather than a partial one.
        if (fields != null && fields.length == 5) {
            try {
                this.systemId = Integer.parseInt(fields[0]);
                this.networkId = Integer.parseInt(fields[1]);
                this.baseStationId = Integer.parseInt(fields[2]);
                this.longitude = Integer.parseInt(fields[3]);
                this.latitude = Integer.parseInt(fields[4]);
            } catch (Exception e) {
                this.systemId = 0;
                this.networkId = 0;
                this.baseStationId = 0;
                this.longitude = 0;
                this.latitude = 0;
            }
        }
        updateLocation();
        valid = isValid();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void updateLocation() {
        CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
        cdmaCellLocation.setCellLocationData(baseStationId, latitude, longitude, systemId, networkId);

        this.location = cdmaCellLocation;
    }

    @Override
    public boolean isValid() {
        // A cell counts as valid if any id is positive and below the maximum int, which marks an
        // unknown id; location alone does not count.
        return (baseStationId > 0 && baseStationId != Integer.MAX_VALUE)
                || (networkId > 0 && networkId != Integer.MAX_VALUE)
                || (systemId > 0 && systemId != Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        return systemId + "#" + networkId + "#" + baseStationId + "#" + longitude + "#" + latitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CdmaCellState))
            return false;
        if (obj == this)
            return true;

        final CdmaCellState other = (CdmaCellState) obj;
        // Latitude and longitude count here but not in hashCode; equal states still hash alike
        // because hashCode uses a subset of these fields.
        return !(systemId != other.systemId || networkId != other.networkId || baseStationId != other.baseStationId || latitude != other.latitude || longitude != other.longitude);
    }

    @Override
    public int hashCode() {
        // Example: base station 3, system 2 and network 1 give 17*31+3=530, then 530*31+2=16432,
        // then 16432*31+1=509393.
        int hash = 17;
        hash = 31 * hash + this.baseStationId;
        hash = 31 * hash + this.systemId;
        hash = 31 * hash + this.networkId;
        return hash;
    }

}
