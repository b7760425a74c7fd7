/*
 * Watches device-idle, light device-idle and power-save broadcasts and reports them to
 * ScreenListeners. The first listener registers a receiver for the three actions and the last
 * removal unregisters it. On a broadcast, the matching branch ignores the intent's contents, asks
 * PowerStateProvider for the current mode, and sends ACTIVE or INACTIVE to every listener. Both
 * idle modes map onto the same DozeState values, so a listener cannot tell which one changed.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PowerStateProvider;
import com.tm.trace.battery.BatteryStates.DozeState;
import com.tm.trace.battery.BatteryStates.PowerSaveState;

public class PowerStateNotifier extends BroadcastMonitor<ScreenListener>
{
	/**
	 * If ServiceRegistry returns null, every notify method below sends nothing.
	 */
	private PowerStateProvider powerManager;
	/**
	 * Literal broadcast action names. Both the intent filter and onBroadcast use these same fields.
	 */
	private final String deviceIdleAction = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
	private final String lightDeviceIdleAction = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";
	private final String powerSaveModeAction = "android.os.action.POWER_SAVE_MODE_CHANGED";

	PowerStateNotifier(Context context)
	{
		super(context);

		powerManager = ServiceRegistry.getPowerApi();
	}

	@Override
	public void onBroadcast(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		try
		{
			// The three action names differ, so at most one of these branches runs per broadcast.
			if (intent.getAction().equals(deviceIdleAction))
			{
				notifyDeviceIdleMode();
			}
			if (intent.getAction().equals(lightDeviceIdleAction))
			{
				notifyLightDeviceIdleMode();
			}
			if (intent.getAction().equals(powerSaveModeAction))
			{
				notifyPowerSaveMode();
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}

	}

	private void notifyPowerSaveMode()
	{
		// This branch sends nothing below API 21 (LOLLIPOP).
		if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (powerManager.isPowerSaveMode())
			{
				notifyPowerSaveState(PowerSaveState.ACTIVE);
			}
			else
			{
				notifyPowerSaveState(PowerSaveState.INACTIVE);
			}
		}
	}

	private void notifyDeviceIdleMode()
	{
		// This branch sends nothing below API 23 (M).
		if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (powerManager.isDeviceIdleMode())
			{
				notifyDozeState(DozeState.ACTIVE);
			}
			else
			{
				notifyDozeState(DozeState.INACTIVE);
			}
		}
	}

	private void notifyLightDeviceIdleMode()
	{
		// This branch sends nothing below API 24 (N). Example: a light-idle broadcast while
		// isLightDeviceIdleMode() returns true sends DozeState.ACTIVE, the same value a deep-idle
		// entry sends.
		if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (powerManager.isLightDeviceIdleMode())
			{
				notifyDozeState(DozeState.ACTIVE);
			}
			else
			{
				notifyDozeState(DozeState.INACTIVE);
			}
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register ROPowerManagerChangedListener");

		// register broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(deviceIdleAction);
		intentFilter.addAction(lightDeviceIdleAction);
		intentFilter.addAction(powerSaveModeAction);
		registerReceiver(intentFilter);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister ROPowerManagerChangedListener");
		unregisterReceiver();
	}

	protected void notifyDozeState(DozeState dozeState)
	{
		for (ScreenListener listener : snapshotListeners())
		{
			listener.onDozeStateChanged(dozeState);
		}
	}

	protected void notifyPowerSaveState(PowerSaveState powerSaveState)
	{
		for (ScreenListener listener : snapshotListeners())
		{
			listener.onPowerSaveChanged(powerSaveState);
		}
	}
}
