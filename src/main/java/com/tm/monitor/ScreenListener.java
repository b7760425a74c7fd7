/*
 * Receives doze-state and power-save-state changes, as PowerStateNotifier reports them.
 */
package com.tm.monitor;

import com.tm.trace.battery.BatteryStates.DozeState;
import com.tm.trace.battery.BatteryStates.PowerSaveState;

public interface ScreenListener
{
	void onDozeStateChanged(DozeState state);

	void onPowerSaveChanged(PowerSaveState state);
}
