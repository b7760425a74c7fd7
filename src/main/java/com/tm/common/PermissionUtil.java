package com.tm.common;

import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PowerStateProvider;

/**
 * Power states, each read through the platform wrapper only on the API level that offers it
 * (false below): interactive screen (20), power saver (21), doze (23), light doze (24) and
 * whether the app is exempt from battery optimization (23).
 */
public class PermissionUtil {

    public static boolean isInteractive() {
        return ServiceRegistry.getSdkVersion() >= 20 && power().isInteractive();
    }

    public static boolean isPowerSaveMode() {
        return ServiceRegistry.getSdkVersion() >= 21 && power().isPowerSaveMode();
    }

    public static boolean isDeviceIdleMode() {
        return ServiceRegistry.getSdkVersion() >= 23 && power().isDeviceIdleMode();
    }

    public static boolean isLightDeviceIdleMode() {
        return ServiceRegistry.getSdkVersion() >= 24 && power().isLightDeviceIdleMode();
    }

    public static boolean isIgnoringBatteryOptimizations() {
        return ServiceRegistry.getSdkVersion() >= 23
                && power().isIgnoringBatteryOptimizations(ServiceRegistry.getContext().getPackageName());
    }

    private static PowerStateProvider power() {
        return ServiceRegistry.getPowerApi();
    }
}
