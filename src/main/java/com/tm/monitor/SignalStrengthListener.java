/*
 * Package-private callback for signal strength that has already been converted to a CellSignal.
 */
package com.tm.monitor;

import com.tm.signal.CellSignal;

interface SignalStrengthListener
{

	void onSignalStrengthChanged(CellSignal cellSignal);

}
