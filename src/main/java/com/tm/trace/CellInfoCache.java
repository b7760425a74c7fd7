package com.tm.trace;

import android.telephony.CellInfo;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache which contains the cell infos obtained from notifications.
 */
public class CellInfoCache implements CellInfoListener {

    private List<CellRecord> cells;

    /**
     * Default constructor
     */
    public CellInfoCache() {
        cells = new ArrayList<>(2);
        TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
    }

    /**
     * Add a cell, keeping only the cached cells seen within one second of it
     * that differ from it
     *
     * @param cell The cell to add
     */
    private synchronized void addCell(CellRecord cell) {

        try {
            List<CellRecord> delta = new ArrayList<>();

            for (CellRecord c : cells) {
                if (Math.abs(c.getTime() - cell.getTime()) < 1000L) {

                    if (!c.getCellState().equals(cell.getCellState())) {
                        delta.add(c);
                    }
                }
            }

            cells.clear();
            cells.addAll(delta);
            cells.add(cell);

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Get all cells
     *
     * @return The list of all cells
     */
    public List<CellRecord> getCells() {
        // Returns the live list without locking; the caller sees later changes and must not modify
        // it during iteration.
        return cells;
    }

    /**
     * Get all cells of a certain network type
     *
     * @param type The network type
     * @return The list of all cells
     */
    public synchronized List<CellRecord> getCellsOfType(CellRecord.NetworkType type) {
        List<CellRecord> result = new ArrayList<>();
        for (CellRecord c : cells) {
            if (c.getCellState().supportsNetworkType(type)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Queries the platform directly instead of reading the cache, and returns an empty list below
     * API 17 or without telephony.
     */
    public static List<CellRecord> scanCells(CellRecord.NetworkType type) {
        List<CellRecord> result = new ArrayList<>();

        if (ServiceRegistry.getSdkVersion() >= 17) {
            TelephonyProvider tp = ServiceRegistry.getSimApi();
            if (tp != null) {
                List<CellInfo> tuples = tp.getAllCellInfo();
                // Each record is stamped with one current time at creation; a null result from
                // getAllCellInfo would throw here.
                for (CellInfo cell : tuples) {
                    CellRecord tuple = new CellRecord(SystemInfo.getCurrentTimeMillis(), cell, CellRecord.Source.CELL_INFO);
                    if (tuple.getCellState().supportsNetworkType(type)) {
                        result.add(tuple);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onCellLocationChanged(CellState location) {
        //do nothing
    }

    @Override
    public void onCellInfoChanged(CellRecord cell) {
        addCell(cell);
    }

    @Override
    public void onSignalStrengthChanged(CellSignal signal) {
        //do nothing
    }
}
