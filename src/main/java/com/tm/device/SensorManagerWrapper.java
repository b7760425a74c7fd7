/*
 * Registers and unregisters sensor listeners and looks up default sensors through a SensorManager,
 * fetched from the context on first use and kept once it is non-null. Without a manager,
 * registration does nothing and getDefaultSensor returns null.
 */
package com.tm.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tm.t.platform.SensorProvider;

public class SensorManagerWrapper implements SensorProvider {
    private Context context;
    private SensorManager sensorManager;


    SensorManagerWrapper(Context context) {
        this.context = context;
    }

    private SensorManager obtainSensorManager() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    @Override
    public void registerSensor(SensorEventListener sensorEventListener, Sensor sensor, int dataDeliverySpeed) {
        if (obtainSensorManager() != null) {
            // dataDeliverySpeed is passed straight to registerListener as the sampling rate,
            // either a SENSOR_DELAY constant or a period in microseconds.
            obtainSensorManager().registerListener(sensorEventListener, sensor, dataDeliverySpeed);
        }
    }

    @Override
    public void unregisterSensor(SensorEventListener sensorEventListener) {
        if (obtainSensorManager() != null) {
            // Removes the listener from every sensor it was registered for.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Override
    public Sensor getDefaultSensor(int type) {
        // The type is one of the Sensor.TYPE constants; null comes back when no manager exists or
        // the device has no such sensor.
        return obtainSensorManager() != null ? obtainSensorManager().getDefaultSensor(type) : null;
    }
}
