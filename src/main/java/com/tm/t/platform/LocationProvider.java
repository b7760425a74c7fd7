/*
 * Narrow view of Android location services: registers and removes location-update and GPS-status
 * listeners, lists providers and checks whether one is enabled, and reads the last known location
 * and the GPS status.
 */
package com.tm.t.platform;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.List;

public interface LocationProvider {

    void addGpsStatusListener(GpsStatus.Listener listener);

    void removeLocationUpdates(LocationListener locationListener);

    /**
     * Parameters follow LocationManager.requestLocationUpdates: the minimum time between updates
     * in milliseconds and the minimum distance in meters.
     */
    void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener locationListener);

    List<String> getProviders();

    void removeGpsStatusListener(GpsStatus.Listener listener);

    GpsStatus getGpsStatus(GpsStatus gpsStatus);

    Location getLastKnownLocation(String provider);

    boolean isProviderEnabled(String provider);
}
