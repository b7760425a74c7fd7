package com.tm.common.aggregation;

import com.tm.cellinfo.CellInfo2;
import com.tm.json.JsonObject;

/**
 * Key of a cell together with the network type it was seen on: two records are one key when
 * CellInfo2 finds them equal (same cell identity and network type).
 */
public class CellNetworkTypeKey extends AggregationKey {

    private final CellInfo2 cell;

    public CellNetworkTypeKey(CellInfo2 cell) {
        this.cell = cell;
    }

    @Override
    public void fill(JsonObject out) {
        cell.fill(out);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash both come from CellInfo2, so they stay consistent with each other.
        return o instanceof CellNetworkTypeKey && cell.equals(((CellNetworkTypeKey) o).cell);
    }

    @Override
    public int hashCode() {
        return cell.hashCode();
    }
}
