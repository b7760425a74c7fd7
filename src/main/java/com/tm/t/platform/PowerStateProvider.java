package com.tm.t.platform;

import android.os.PowerManager;

/**
 * Power and screen state queries plus wake lock creation.
 */
public interface PowerStateProvider {
    PowerManager.WakeLock newWakeLock(int flags, String tag);

    boolean isCharging();

    boolean isPowerSaveMode();

    boolean isScreenOn();

    boolean isDeviceIdle();

    boolean isPowerManagerInteractive();

    boolean isIgnoringBatteryOptimizations(String packageName);
}
