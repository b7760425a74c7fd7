/*
 * Registers a receiver for battery-changed broadcasts while listeners exist and hands each such
 * intent, unaltered, to every listener. The receiver is unregistered when the last listener
 * leaves.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.config.TMCoreMediator;

public class BatteryMonitor extends BroadcastMonitor<BatteryListener> {

	BatteryMonitor(Context context) {
		super(context);
	}

	@Override
	public void onBroadcast(Context context, Intent intent) {
		// Ensure that we have an intent before
		// extracting action from it
		if (intent == null)
			return;
		try {
			String action = intent.getAction();

			// A null action makes the string switch throw, and the catch below reports it instead
			// of letting it escape.
			switch (action) {
				case Intent.ACTION_BATTERY_CHANGED:
					notifyBatteryChanged(intent);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			TMCoreMediator.reportException(ex);
		}
	}

	@Override
	void onFirstListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(filter);
	}

	@Override
	void onLastListenerRemoved() {
		unregisterReceiver();
	}

	/**
	 * Synchronized on the monitor, so two deliveries never interleave their listener loops.
	 */
	private synchronized void notifyBatteryChanged(Intent batteryIntent) {
		for (final BatteryListener listener : snapshotListeners()) {
			listener.onBatteryChanged(batteryIntent);
		}
	}

}
