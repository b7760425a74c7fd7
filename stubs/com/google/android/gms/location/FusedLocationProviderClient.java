/*
 * Stand-in for Google Play services location (play-services-location): only the members this app
 * calls. The real client needs the Play services app on the device, which this app's host does not
 * have; this one answers from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The most recent last known location of the enabled providers, or null when none has one.
     * The caller must hold a location permission.
     */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        Location latest = null;
        // Reads the enabled platform providers, not the fused location of Play services.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return new Task<>(latest);
    }
}
