/*
 * Represents one stretch of time on a given cell and connection. It holds a signal snapshot, the
 * active connection type and a key built from cell location, PLMN and radio type. Elements are
 * compared by that key plus the connection type, so they can act as map keys that group time per
 * cell and connection. The owner extends an element through setEndTime and reads the rounded
 * duration back. next starts a fresh element that shares the same signal.
 */
package com.tm.signal;

import android.net.NetworkInfo;

import com.tm.cell.CellState;
import com.tm.common.ConnectionState;
import com.tm.common.Logger;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.network.SystemInfo;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;

@SuppressWarnings("WeakerAccess")
public class HistogramElement {

    private long startTime;

    private long endTime;

    private String networkKey;

    private boolean changed = false;

    private final String logTag = "RO.SignalStrengthHistogramElement";

    private int connType;

    private String connName;

    private NetworkInfoProvider connectivity;

    private CellSignal signal;

    /**
     * refresh runs here without a cell state, so the key is ConnectionState's current key. changed
     * stays false because no earlier key exists.
     */
    HistogramElement(CellSignal signal) {
        this.signal = signal;
        refresh(null);
    }

    HistogramElement() {
        this(new CellSignal());
    }

    void update(CellState cellState) {
        refresh(cellState);
    }

    /**
     * A new element for the given cell that keeps this element's key as the earlier one, so
     * isChanged tells whether the cell changed while this element stays unchanged as a map key.
     */
    HistogramElement next(CellState cellState) {
        HistogramElement element = new HistogramElement(signal);
        element.networkKey = networkKey;
        element.update(cellState);
        return element;
    }

    /**
     * The key is rebuilt last because buildNetworkKey compares it against the previous key still
     * held in networkKey. Start and end are both set to now, so a refreshed element has zero
     * duration.
     */
    private void refresh(CellState cellState) {
        connectivity = ServiceRegistry.getConnectivityProvider();
        updateConnection();
        startTime = SystemInfo.getCurrentTimeMillis();
        endTime = startTime;
        networkKey = buildNetworkKey(cellState);
    }

    public void setSignal(CellSignal signal) {
        this.signal = signal;
    }

    void setEndTime(long time) {
        endTime = time;
    }

    String getNetworkKey() {
        return networkKey;
    }

    boolean isChanged() {
        return changed;
    }

    /**
     * changed becomes true only when a previous key existed and differs from the new one. The
     * first key built for an element never counts as a change.
     */
    private String buildNetworkKey(CellState cellState) {
        changed = false;

        String cellNwTypeHash;

        if (cellState == null) {
            // With no cell state, the current key from ConnectionState is used.
            cellNwTypeHash = ConnectionState.currentKey();
        } else {
            cellNwTypeHash = ConnectionState.buildCellKey(
                    cellState.getLocation(),
                    cellState.getNetworkInfo().getPlmn(),
                    cellState.getRadioTypeId());
        }
        Logger.logInfo(logTag, "updateCellNwTypeHash: " + cellNwTypeHash);

        if (networkKey != null && !cellNwTypeHash.equals(networkKey)) {
            changed = true;
        }

        return cellNwTypeHash;
    }

    public CellSignal getSignal() {
        return signal;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    /**
     * Rounds milliseconds to whole seconds: 1,499 ms gives 1 and 1,500 ms gives 2.
     */
    public int getDurationSeconds() {
        return (int) Math.round((endTime - startTime) / 1000.0);
    }

    public int getConnType() {
        return connType;
    }

    String getConnName() {
        return connName;
    }

    /**
     * Defaults to -1 and off when there is no provider or no active network. Mobile maps to 0 and
     * wifi to 1; any other active type keeps -1 and off but still gets a suffix. The suffix is LTE
     * when the subtype name is LTE, ignoring case and surrounding spaces, and GSM otherwise. An
     * invalid signal resets the name to off but keeps connType.
     */
    private void updateConnection() {
        connType = -1;
        connName = "off";

        NetworkInfoProvider networkApi = this.connectivity;

        if (networkApi == null) {
            return;
        }

        NetworkInfo connInfo = networkApi.getActiveNetworkInfo();
        if (connInfo != null) {
            int netType = connInfo.getType();
            if (netType == TYPE_MOBILE) {
                connType = 0;
                connName = "mobile";
            } else if (netType == TYPE_WIFI) {
                connType = 1;
                connName = "wifi";
            }
            boolean lte = connInfo.getSubtypeName().trim().toUpperCase().equals("LTE");
            connName += lte ? " LTE" : " GSM";
        }

        if (signal != null && signal.isInvalid()) {
            connName = "off";
        }
    }

    /**
     * Equal only when both keys are non-empty and match and the connection types match. Two
     * elements with null or empty keys are unequal unless they are the same object.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        boolean result = false;

        final HistogramElement otherElement = (HistogramElement) object;

        if (networkKey != null && !networkKey.isEmpty()
                && otherElement.networkKey != null && !otherElement.networkKey.isEmpty()) {
            if (networkKey.equals(otherElement.networkKey)) {
                if (connType == otherElement.connType) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Adds the key hash and connType, so elements that are equal hash alike.
     */
    @Override
    public int hashCode() {
        int hash = networkKey != null ? networkKey.hashCode() : 0;
        hash += connType;
        return hash;
    }
}
