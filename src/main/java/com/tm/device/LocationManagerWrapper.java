/*
 * Forwards location queries, update requests and GPS status listeners to a LocationManager,
 * fetched from the context on first use and kept once it is non-null. When the lookup gives null,
 * queries return an empty provider list, null or false, and registration calls do nothing. The
 * MissingPermission lint warning is suppressed for the class, so the code here does not check
 * location permissions.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.tm.t.platform.LocationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for LocationManager to trim down some of the interface we use
 */
@SuppressLint("MissingPermission")
public class LocationManagerWrapper implements LocationProvider {
    private Context context;
    private LocationManager locationManager;

    LocationManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * Tries the lookup again on each call while the field is null.
     */
    private LocationManager obtainLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    @Override
    public List<String> getProviders() {
        if (obtainLocationManager() != null) {
            // getAllProviders lists every provider whether or not it is enabled; isProviderEnabled
            // tells them apart.
            return locationManager.getAllProviders();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public Location getLastKnownLocation(String providerName) {
        if (obtainLocationManager() != null) {
            return locationManager.getLastKnownLocation(providerName);
        } else {
            return null;
        }
    }

    @Override
    public void requestLocationUpdates(String providerName, long minTime, float minDistance,
                                       LocationListener locationListener) {
        if (obtainLocationManager() != null) {
            // minTime is in milliseconds and minDistance in meters, as LocationManager expects.
            // Updates continue until the same listener is passed to removeLocationUpdates.
            locationManager.requestLocationUpdates(providerName, minTime, minDistance, locationListener);
        }
    }

    @Override
    public void addGpsStatusListener(GpsStatus.Listener listener) {
        if (obtainLocationManager() != null) {
            // A listener added here is removed by passing the same instance to
            // removeGpsStatusListener.
            locationManager.addGpsStatusListener(listener);
        }
    }

    @Override
    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (obtainLocationManager() != null) {
            locationManager.removeGpsStatusListener(listener);
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener locationListener) {
        if (obtainLocationManager() != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public boolean isProviderEnabled(String providerName) {
        return obtainLocationManager() != null && locationManager.isProviderEnabled(providerName);
    }

    @Override
    public GpsStatus getGpsStatus(GpsStatus gpsStatus) {
        if (obtainLocationManager() != null) {
            // The GpsStatus argument may be null, in which case the platform allocates a new one;
            // otherwise the given object is filled in and returned.
            return locationManager.getGpsStatus(gpsStatus);
        } else {
            return null;
        }

    }
}
