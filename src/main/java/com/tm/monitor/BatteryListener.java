/*
 * Receives the raw battery-changed intent forwarded by BatteryMonitor.
 */
package com.tm.monitor;

import android.content.Intent;

public interface BatteryListener {

	void onBatteryChanged(Intent batteryIntent);

}
