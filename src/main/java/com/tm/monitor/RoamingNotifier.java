/*
 * Caches the last roaming state and fans changes out to RoamingStateListeners. It listens to other
 * monitors through the registry only while it has listeners of its own. The first listener seeds
 * the cache and subscribes it, and the last removal unsubscribes it. Each trigger re-reads the
 * detector and compares the result with the cache.
 */
package com.tm.monitor;

import android.content.Intent;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.monitor.DisplayState.DisplayStateType;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.signal.CellSignal;

/**
 * Re-reads the roaming state from the roaming detector on cell location, battery and screen-on
 * events, and notifies only on change.
 */
public class RoamingNotifier extends Observable<RoamingStateListener>implements AppStateListener, BatteryListener, CellInfoListener
{
	/**
	 * Baseline for change detection. A listener is not told the state current when it joins; it
	 * hears only later changes.
	 */
	private RoamingState roamingState = RoamingState.UNKNOWN;

	RoamingNotifier()
	{}

	@Override
	public void onCellLocationChanged(CellState cellState)
	{
		refreshRoamingState();
	}

	@Override
	public void onBatteryChanged(Intent intent)
	{
		refreshRoamingState();
	}

	@Override
	public void onDisplayStateOn(DisplayStateType displayStateType)
	{
		refreshRoamingState();
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register RORoamingStateChangedListener");
		// Seeding here means the first refresh notifies only if the state differs from this
		// reading.
		roamingState = TMCoreMediator.getInstance().getRoamingDetector().currentState();
		ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
		// With a null registry no triggers are wired, so the cache is never refreshed and
		// listeners receive nothing.
		if (registry != null)
		{
			registry.addCellInfoListener(this);
			registry.addBatteryListener(this);
			registry.addAppStateListener(this);
		}
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister RORoamingStateChangedListener");
		ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
		if (registry != null)
		{
			registry.removeCellInfoListener(this);
			registry.removeBatteryListener(this);
			registry.removeAppStateListener(this);
		}
	}

	private void refreshRoamingState()
	{
		try
		{
			RoamingState rs = TMCoreMediator.getInstance().getRoamingDetector().currentState();
			// Example: the cache holds UNKNOWN and the detector now returns another state. The
			// cache takes that value and every listener is told once. The same state on the next
			// trigger sends nothing.
			if(roamingState != rs)
			{
				roamingState = rs;
				notifyRoamingState(rs);
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}


	/**
	 * Cell info, signal strength and screen-off events do not trigger a refresh.
	 */
	@Override
	public void onCellInfoChanged(CellRecord cellRecord)
	{}

	@Override
	public void onSignalStrengthChanged(CellSignal cellSignal)
	{

	}

	@Override
	public void onDisplayStateOff(DisplayStateType displayStateType)
	{

	}

	protected void notifyRoamingState(RoamingState rs)
	{
		for (RoamingStateListener listener : snapshotListeners())
		{
			listener.onRoamingStateChanged(rs);
		}
	}

}
