/*
 * Turns cell-info callbacks and the network monitor's signal-strength and cell-location updates
 * into CellRecord objects tagged with their source, then fans each record out to listeners. With
 * dual SIM active, both kinds of update trigger a fresh read of the full cell list instead of a
 * single value, and the cell-info callback itself is registered. Otherwise a signal update goes
 * through SignalTracker, which combines the signal with the current cell list before a record is
 * built. Every record reaches onCellInfoChanged, and records from the signal or location sources
 * also hit the matching narrower callback first.
 */
package com.tm.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;
import com.tm.signal.SignalTracker;

import java.util.ArrayList;
import java.util.List;

public class CellInfoMonitor extends PhoneStateNotifier<CellInfoListener> implements SignalStrengthListener, CellLocationListener {

	private TelephonyProvider telephonyInfo = ServiceRegistry.getSimApi();
	/**
	 * Keeps state across signal updates. It is created once in the constructor and fed on each
	 * signal change while dual SIM is off.
	 */
	private SignalTracker signalTracker;

	CellInfoMonitor() {
		super();
		signalTracker = new SignalTracker();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		super.onCellInfoChanged(cellInfo);
		if (cellInfo == null)
			return;
		// Only cells the device is registered on are kept, so a list with no registered cells
		// produces no records.
		List<CellInfo> registeredCells = new ArrayList<>();
        for (CellInfo info : cellInfo) {
            if (info.isRegistered())
                registeredCells.add(info);
        }
		if (!registeredCells.isEmpty())
			addCellInfos(CellRecord.Source.CELL_INFO, registeredCells);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void fetchCellInfo(CellRecord.Source source) {
		// Without a provider there is no fetch and no record for this update.
		if (telephonyInfo == null)
			return;
		List<CellInfo> cellInfos = telephonyInfo.getAllCellInfoList();
		addCellInfos(source, cellInfos);
	}

	@TargetApi(17)
	private void addCellInfos(CellRecord.Source source, List<CellInfo> cellInfos) {
		// Fallback timestamp. On SDK 17 and up, each cell's own timestamp, converted to wall-clock
		// time, replaces it.
		long time = SystemInfo.getCurrentTimeMillis();
		for (final CellInfo cInfo : cellInfos) {
			if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				time = DateUtil.toWallClockTime(cInfo.getTimeStamp());
			notifyCellInfoChanged(new CellRecord(time, cInfo, source));
		}
	}

	@Override
	public void onSignalStrengthChanged(CellSignal cellSignal) {
		if (telephonyInfo == null)
			return;
		// While dual SIM is active, the full cell list is fetched and reported in place of the
		// single signal value.
		if (telephonyInfo.isDualSimActive()) {
			// query the full cell information instead
			fetchCellInfo(CellRecord.Source.SIGNAL_STRENGTH);
		} else {
            // The tracker gets the signal first and then the current cell list. The record uses
            // the tracker's resulting current signal and the cell state read from the same
            // provider.
            signalTracker.update(cellSignal);
            signalTracker.updateCellInfo(telephonyInfo.getAllCellInfoList());
            CellRecord cellRecord = new CellRecord(SystemInfo.getCurrentTimeMillis(), signalTracker.getCurrent(), TMCoreMediator.getCellState(telephonyInfo), CellRecord.Source.SIGNAL_STRENGTH);
            notifyCellInfoChanged(cellRecord);
		}
	}

	@Override
	public void onCellLocationChanged(CellState location) {
		if (telephonyInfo == null)
			return;
		if (telephonyInfo.isDualSimActive()) {
			// query the full cell information instead
			fetchCellInfo(CellRecord.Source.CELL_LOCATION);
		} else {
			// only the cell location is known, the signal stays empty
			CellRecord cellRecord = new CellRecord(SystemInfo.getCurrentTimeMillis(), new CellSignal(), location, CellRecord.Source.CELL_LOCATION);
			notifyCellInfoChanged(cellRecord);
		}
	}

	@Override
	void onFirstListener() {
		Logger.logInfo(tag, "Register ROCellInfoChangedListener");
        // Without a telephony provider nothing is registered at all, not even the network monitor
        // listeners.
        if (telephonyInfo == null)
            return;
        // The cell-info callback is enabled only while dual SIM is active. Other updates come
        // through the network monitor's listeners.
        if (telephonyInfo.isDualSimActive()) {
            registerEvent(PhoneStateListener.LISTEN_CELL_INFO);
        }
        // Registers twice, once per role.
        TMCoreMediator.getInstance().getNetworkMonitor().addSignalStrengthListener(this);
        TMCoreMediator.getInstance().getNetworkMonitor().addCellLocationListener(this);
    }

	@Override
	void onLastListenerRemoved() {
		Logger.logInfo(tag, "Unregister ROCellInfoChangedListener");
		// Cleanup happens only on API 18 and above. On older versions the registrations from
		// onFirstListener stay in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			unregisterEvent(PhoneStateListener.LISTEN_CELL_INFO);
			TMCoreMediator.getInstance().getNetworkMonitor().removeSignalStrengthListener(this);
			TMCoreMediator.getInstance().getNetworkMonitor().removeCellLocationListener(this);
		}
	}

	protected void notifyCellInfoChanged(CellRecord cellRecord) {
		for (final CellInfoListener listener : snapshotListeners()) {
			// Example: a SIGNAL_STRENGTH record makes each listener get onSignalStrengthChanged
			// and then onCellInfoChanged, while a CELL_INFO record triggers only the latter.
			if (cellRecord.isFrom(CellRecord.Source.SIGNAL_STRENGTH)) {
				listener.onSignalStrengthChanged(cellRecord.getSignal());
			}
			if (cellRecord.isFrom(CellRecord.Source.CELL_LOCATION)) {
				listener.onCellLocationChanged(cellRecord.getCellState());
			}
			listener.onCellInfoChanged(cellRecord);
		}
	}
}
