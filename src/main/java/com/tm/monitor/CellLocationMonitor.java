/*
 * Converts the platform's cell-location callback into a CellState enriched with the current
 * network operator and forwards it to listeners. The cell-location event is registered only while
 * the monitor has listeners.
 */
package com.tm.monitor;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellState;
import com.tm.common.Logger;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.system.OperatorInfo;

public class CellLocationMonitor extends PhoneStateNotifier<CellLocationListener> {

	private TelephonyProvider telephonyInfo = ServiceRegistry.getSimApi();

	CellLocationMonitor() {
		super();
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		// Operator code, name and country ISO are read from the telephony provider on every
		// callback and tagged as network-sourced before the location is converted.
		OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.OperatorSource.NETWORK)
				.setOperatorCode(telephonyInfo.getNetworkOperator2())
				.setOperatorName(telephonyInfo.getNetworkOperatorName())
				.setCountryCode(telephonyInfo.getNetworkCountryIso());
		notifyCellLocationChanged(CellState.fromLocation(location, operatorInfo));
	}

	@Override
	void onFirstListener() {
		Logger.logInfo(tag, "Register ROCellLocationChangedListener (native)");
		// Only the cell-location flag is added, and the other registered events stay unchanged.
		registerEvent(PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	@Override
	void onLastListenerRemoved() {
		Logger.logInfo(tag, "Unregister ROCellLocationChangedListener (native)");
		unregisterEvent(PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	/**
	 * Each listener receives the same CellState object.
	 */
	protected void notifyCellLocationChanged(CellState location) {
		for (final CellLocationListener listener : snapshotListeners()) {
			listener.onCellLocationChanged(location);
		}
	}

}
