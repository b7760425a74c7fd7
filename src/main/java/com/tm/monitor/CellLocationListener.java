/*
 * Package-internal callback for a decoded cell location.
 */
package com.tm.monitor;

import com.tm.cell.CellState;

interface CellLocationListener {

	void onCellLocationChanged(CellState location);

}
