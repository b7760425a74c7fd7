/*
 * Gets a default Sensor by type and registers or unregisters listeners for it at a given sampling
 * period.
 */
package com.tm.t.platform;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorProvider {

    Sensor getDefaultSensor(int type);

    void unregisterSensor(SensorEventListener listener);

    void registerSensor(SensorEventListener listener, Sensor sensor, int samplingPeriod);
}
