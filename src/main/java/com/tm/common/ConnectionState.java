package com.tm.common;

import android.telephony.CellLocation;

import com.tm.cell.CellState;
import com.tm.device.ServiceRegistry;

/**
 * Key of a serving cell, plmn|cell|radio type, where cell is written as the cell states write
 * themselves (lac#cid, or sid#nid#bsid#lon#lat for CDMA). An instance is the key of one cell plus
 * the roaming state, usable as a map key and written as plmn|cell|radio|roaming (1 or 0).
 */
public class ConnectionState {
    private String cellKey = "";
    private boolean roaming;

    /** Key of the cell the default SIM is served by. */
    public static String currentKey() {
        return keyOf(ServiceRegistry.getSimApi().getCellState());
    }

    public static String buildCellKey(CellLocation location, String plmn, int radioTypeId) {
        return plmn + "|" + CellState.fromLocation(location, null) + "|" + radioTypeId;
    }

    public void update(CellState state, boolean roaming) {
        this.cellKey = keyOf(state);
        this.roaming = roaming;
    }

    public void copyFrom(ConnectionState other) {
        this.cellKey = other.cellKey;
        this.roaming = other.roaming;
    }

    public static String keyOf(CellState state) {
        // a cell state built without operator (GsmCellState with a null OperatorInfo) has no PLMN
        String plmn = state.getNetworkInfo() != null ? state.getNetworkInfo().getPlmn() : "";
        return plmn + "|" + state + "|" + state.getRadioTypeId();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConnectionState && ((ConnectionState) obj).cellKey.equals(cellKey) && ((ConnectionState) obj).roaming == roaming;
    }

    @Override
    public int hashCode() {
        return cellKey.hashCode() * 2 + (roaming ? 1 : 0);
    }

    @Override
    public String toString() {
        return cellKey + "|" + (roaming ? 1 : 0);
    }
}
