/*
 * Three callbacks that CellInfoMonitor fires for each record, chosen by the record's source.
 */
package com.tm.monitor;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.signal.CellSignal;

public interface CellInfoListener {

	void onCellInfoChanged(CellRecord record);

	void onCellLocationChanged(CellState state);

	void onSignalStrengthChanged(CellSignal signal);

}
