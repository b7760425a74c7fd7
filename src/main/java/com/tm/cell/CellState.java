/*
 * Base cell state and factory for the GSM and CDMA subclasses, built from a platform cell
 * location, a platform cell info or a string written by a subclass toString. A base instance
 * stands for an unknown or missing cell. Its network types hold only UNKNOWN, its radio type is
 * UNKNOWN, it is not valid, and it prints as "null". Fields are package-private so subclass
 * constructors fill them directly.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.common.ConnectionState;
import com.tm.device.ServiceRegistry;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.system.OperatorInfo;

import java.util.HashSet;

public class CellState {

    CellLocation location;

    NetworkTypeResolver.NetworkType radioType = NetworkTypeResolver.NetworkType.UNKNOWN;

    HashSet<CellRecord.NetworkType> networkTypes = new HashSet<>();

    boolean valid = false;

    OperatorInfo provider;

    long time;

    /**
     * Subclass constructors run this first, so UNKNOWN is in their set too unless they replace the
     * set.
     */
    public CellState() {
        networkTypes.add(CellRecord.NetworkType.UNKNOWN);
        time = SystemInfo.getCurrentTimeMillis();
        provider = NetworkUtil.getNetworkOperator();
    }

    public static CellState fromLocation(CellLocation location, OperatorInfo info) {
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) location;
            return new GsmCellState(gsmLocation, info);
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
            return new CdmaCellState(cdmaLocation);
        }
        // A null location or any other location type yields the base state; info is used only for
        // GSM.
        return new CellState();
    }

    public static CellState fromCellInfo(CellInfo cellinfo) {

        if (ServiceRegistry.getSdkVersion() < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                || (cellinfo == null)) {
            return new CellState();
        } else {
            return buildFromCellInfo(cellinfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static CellState buildFromCellInfo(CellInfo cellinfo) {
        // Every non-CDMA cell info goes to GsmCellState, including types GsmCellState does not
        // read.
        if (cellinfo instanceof CellInfoCdma) {
            return new CdmaCellState(cellinfo);
        } else {
            return new GsmCellState(cellinfo);
        }
    }

    public static CellState parse(String str) {
        if (str == null || str.equals("")) {
            return new CellState();
        }
        // two fields hold a GSM cell, five or more a CDMA cell
        String[] cellStrings = str.split("\\#");
        // Examples: "null" splits into one field and yields the base state; "310#4711" yields a
        // GSM state; "1#2#3#4#5" yields a CDMA state.
        if (cellStrings.length == 2) {
            return new GsmCellState(cellStrings);
        } else if (cellStrings.length >= 5) {
            return new CdmaCellState(cellStrings);
        } else {
            return new CellState();
        }
    }

    public CellLocation getLocation() {
        return location;
    }

    public OperatorInfo getNetworkInfo() {
        return provider;
    }

    public int getRadioTypeId() {
        return radioType.getCode();
    }

    public long getTime() {
        return time;
    }

    /**
     * Returns the live set, so changes made by callers change this state.
     */
    public HashSet<CellRecord.NetworkType> getNetworkTypes() {
        return networkTypes;
    }

    public boolean supportsNetworkType(CellRecord.NetworkType networkType) {
        return !networkTypes.isEmpty() && networkTypes.contains(networkType);
    }

    /**
     * The cell for reports, cell{plmn|cell|radio type}, the cell written as toString writes it.
     */
    public String getSummary() {
        return "cell{" + ConnectionState.keyOf(this) + "}";
    }

    /**
     * Subclasses override this to compute validity from their ids. Here it returns the flag, which
     * stays false for a base instance.
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return "null";
    }
}
