/*
 * Narrow view of Android's PowerManager, covering wake-lock creation and power-save, doze,
 * interactive, screen and battery-optimization state.
 */
package com.tm.t.platform;

import android.os.PowerManager;

public interface PowerStateProvider {
    PowerManager.WakeLock newWakeLock(int flags, String tag);

    boolean isPowerSaveMode();

    boolean isDeviceIdleMode();

    boolean isInteractive();

    boolean isScreenOn();

    boolean isLightDeviceIdleMode();

    boolean isIgnoringBatteryOptimizations(String packageName);
}
