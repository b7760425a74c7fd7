/*
 * Holds a GSM-family cell (GSM, WCDMA or LTE) as location area and cell id plus country and
 * network codes. It is filled from a platform GSM cell location, a platform cell info or a
 * two-field string. Each constructor that gets ids stores or rebuilds the platform location and
 * computes validity from lac and cid. equals, hashCode and toString use only lac and cid, so the
 * operator codes and radio type affect neither comparison nor the saved string.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.common.DateUtil;
import com.tm.device.ServiceRegistry;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.system.OperatorInfo;
import com.tm.traffic.sim.ServiceTypeResolver;

public class GsmCellState extends CellState {
    private int lac, cid, mcc, mnc;

    /**
     * The base constructor has already added UNKNOWN, so the set holds UNKNOWN plus voice, data
     * and SMS until a constructor replaces it.
     */
    private GsmCellState() {
        networkTypes.add(CellRecord.NetworkType.VOICE);
        networkTypes.add(CellRecord.NetworkType.DATA);
        networkTypes.add(CellRecord.NetworkType.SMS);
    }

    GsmCellState(GsmCellLocation location, OperatorInfo info) {
        this();

        this.location = location;
        this.provider = info;
        // The radio type comes from the current network subtype, not from the location object.
        this.radioType = NetworkTypeResolver.NetworkType.fromCode(NetworkTypeResolver.getNetworkSubtype());
        this.lac = location.getLac();
        this.cid = location.getCid();
        this.location = location;

        updateOperatorCodes(info);
        // Replaces the default set with the service types the resolver reports for this operator.
        networkTypes = ServiceTypeResolver.getActiveServiceTypes(info);
        valid = isValid();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    GsmCellState(CellInfo cellinfo) {
        this();
        // On older SDKs nothing is read: ids stay zero, location stays null and the state is
        // invalid.
        if (ServiceRegistry.getSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (cellinfo instanceof CellInfoGsm) {
                CellIdentityGsm identityGsm = ((CellInfoGsm) cellinfo).getCellIdentity();
                if (identityGsm == null) {
                    return;
                }
                this.radioType = NetworkTypeResolver.NetworkType.GSM;
                mcc = identityGsm.getMcc();
                mnc = identityGsm.getMnc();
                lac = identityGsm.getLac();
                cid = identityGsm.getCid();
            } else if (cellinfo instanceof CellInfoLte) {
                CellIdentityLte identityLte = ((CellInfoLte) cellinfo).getCellIdentity();
                if (identityLte == null) {
                    return;
                }
                this.radioType = NetworkTypeResolver.NetworkType.LTE;
                mcc = identityLte.getMcc();
                mnc = identityLte.getMnc();
                // For LTE, the tracking area code and cell identity fill the lac and cid fields.
                lac = identityLte.getTac();
                cid = identityLte.getCi();
            } else if (cellinfo instanceof CellInfoWcdma) {
                CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellinfo).getCellIdentity();
                if (identityWcdma == null) {
                    return;
                }

                this.radioType = NetworkTypeResolver.NetworkType.UMTS;
                mcc = identityWcdma.getMcc();
                mnc = identityWcdma.getMnc();
                lac = identityWcdma.getLac();
                cid = identityWcdma.getCid();
            }
            // This changes the operator object created by the base constructor. It is also reached
            // when the cell info is none of the three types; the operator then gets zero codes and
            // the radio type stays UNKNOWN.
            provider.setMcc(mcc).setMnc(mnc);
            networkTypes = ServiceTypeResolver.getActiveServiceTypes(provider);
            time = DateUtil.toWallClockTime(cellinfo.getTimeStamp());
            updateLocation();
            valid = isValid();
        }
    }

    GsmCellState(String[] fields) {
        this();

        // Any other field count, or a non-numeric field, leaves lac and cid at zero, so "12#ab"
        // gives an invalid state. The string carries no operator codes or radio type.
        if (fields != null && fields.length == 2) {
            try {
                this.lac = Integer.parseInt(fields[0]);
                this.cid = Integer.parseInt(fields[1]);
            } catch (Exception e) {
                this.lac = 0;
                this.cid = 0;
            }
        }
        this.mcc = 0;
        this.mnc = 0;
        this.radioType = NetworkTypeResolver.NetworkType.UNKNOWN;
        updateLocation();
        valid = isValid();
    }

    private void updateLocation() {
        final GsmCellLocation gsmCellLocation = new GsmCellLocation();
        gsmCellLocation.setLacAndCid(lac, cid);

        location = gsmCellLocation;
    }

    @Override
    public boolean isValid() {
        // Valid when either id is positive and below the maximum int; unknown ids reported as
        // zero, negative or the maximum int give an invalid state.
        return (cid > 0 && cid != Integer.MAX_VALUE) || (lac > 0 && lac != Integer.MAX_VALUE);
    }

    private void updateOperatorCodes(OperatorInfo info) {
        // A null operator leaves both codes at zero.
        if (info == null) {
            return;
        }
        this.mcc = info.getMcc();
        this.mnc = info.getMnc();
    }

    @Override
    public String toString() {
        return lac + "#" + cid;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GsmCellState))
            return false;
        if (obj == this)
            return true;

        final GsmCellState other = (GsmCellState) obj;
        return !(lac != other.lac || cid != other.cid);
    }

    @Override
    public int hashCode() {
        // Example: lac 2 and cid 5 give 17*31+2=529, then 529*31+5=16404.
        int hash = 17;
        hash = 31 * hash + this.lac;
        hash = 31 * hash + this.cid;
        return hash;
    }

}
