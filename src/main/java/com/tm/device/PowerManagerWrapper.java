/*
 * Reports screen, power-save and idle state from PowerManager, fetched from the context on first
 * use and kept once it is non-null. Each query returns false when the manager is missing.
 * isLightDeviceIdleMode reaches a method that is not in the public API. On first use it builds a
 * ReflectionHelper around the manager and stores it in lightIdleMethodHolder, then looks the
 * method up by name on each call.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;

import com.tm.common.ReflectionHelper;
import com.tm.config.TMCoreMediator;
import com.tm.t.platform.PowerStateProvider;

import java.lang.reflect.Method;

public class PowerManagerWrapper implements PowerStateProvider {
    private Context context;
    private ReflectionHelper lightIdleMethodHolder;
    private PowerManager powerManager;

    PowerManagerWrapper(Context context) {
        this.context = context;
    }

    private PowerManager obtainPowerManager() {
        if(powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    @TargetApi(20)
    @Override
    public boolean isInteractive() {
        return obtainPowerManager() != null && powerManager.isInteractive();
    }

    @Override
    public boolean isScreenOn() {
        // isScreenOn is the older form of the query that isInteractive above answers from API 20.
        return obtainPowerManager() != null && powerManager.isScreenOn();
    }

    @TargetApi(23)
    @Override
    public boolean isIgnoringBatteryOptimizations(String packageName) {
        return obtainPowerManager() != null && powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @TargetApi(21)
    @Override
    public boolean isPowerSaveMode() {
        return obtainPowerManager() != null && powerManager.isPowerSaveMode();
    }

    @TargetApi(23)
    @Override
    public boolean isDeviceIdleMode() {
        return obtainPowerManager() != null && powerManager.isDeviceIdleMode();
    }

    // isLightDeviceIdleMode is not public API, so it is called by reflection
    @Override
    public boolean isLightDeviceIdleMode() {
        try {
            // obtainLightIdleMethod fills lightIdleMethodHolder, and the next line reads that
            // field directly.
            if(obtainLightIdleMethod() != null) {
                Method method = lightIdleMethodHolder.findMethod("isLightDeviceIdleMode", new Class[0]);
                if (method != null) {
                    // If no method is found, the result is false. A failed invoke, or a null
                    // result on unboxing, is caught, reported and also gives false.
                    return (Boolean) method.invoke(lightIdleMethodHolder.getTarget());
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return false;
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        // Returns null when there is no PowerManager, so callers must check before acquiring the
        // lock.
        return obtainPowerManager() != null ? obtainPowerManager().newWakeLock(levelAndFlags, tag) : null;
    }

    private ReflectionHelper obtainLightIdleMethod() {
        // The holder is built once. If building it fails, the field stays null and the next call
        // tries again.
        if (lightIdleMethodHolder == null && obtainPowerManager() != null) {
            try {
                Class<?> clazz = Class.forName(powerManager.getClass().getName());
                if (clazz != null) {
                    lightIdleMethodHolder = new ReflectionHelper(powerManager, clazz);
                }
            } catch (ClassNotFoundException ignored) {

            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
        }
        return lightIdleMethodHolder;
    }

}
