package com.tm.network;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.config2.FeatureFlags;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.LocationProvider;
import com.tm.t.platform.TelephonyProvider;

import java.util.Date;
import java.util.List;

/**
 * Utility for current location
 *
 */
public class LocationUtil {

    /**
     * Two minutes, in milliseconds. Fixes further apart than this are judged by time alone.
     */
    private static final int MAX_LOCATION_UPDATE_TIME = 2 * 60 * 1000; // 2 minutes

    /**
     * Returns the location provider descriptor byte provider type for a
     * location
     *
     * @param location location to inspect
     * @return provider type code
     */
    static public byte getProviderType(Location location) {
        // Codes: 1 for no provider name, 2 network, 3 gps, 4 passive, 5 fused, 0 for anything
        // else.
        if (location.getProvider() == null)
            return (byte) 1;
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            return (byte) 2;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            return (byte) 3;
        if (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER))
            return (byte) 4;
        if (location.getProvider().equals(LocationManager.FUSED_PROVIDER))
            return (byte) 5;
        return 0;
    }

    /**
     * Get the country code based on reverse geo coding with the Android
     * geocoder, falling back to the telephony provider
     */
    public static String getCurrentCountryCode() {
        Location bestLocation = getBestLocation();
        String ret = null;
        if (bestLocation != null) {
            double latitude = bestLocation.getLatitude();
            double longitude = bestLocation.getLongitude();

            try {
                List<Address> nListAddress = //
                        new Geocoder(TMCoreMediator.getContext()).getFromLocation(latitude, //
                                longitude, 1);
                if (nListAddress != null //
                        && nListAddress.size() > 0) {
                    Address nAddress = nListAddress.get(0);
                    if (null != nAddress) {
                        ret = nAddress.getCountryCode();
                    }
                }
            } catch (Exception ignored) { /* Ignore error */}
        }

        // When geocoding gives nothing or throws, ret is filled from the telephony provider's
        // getNetworkCountryIso instead.
        if (ret == null) {
            TelephonyProvider telcomManager;
            try {
                telcomManager = ServiceRegistry.getSimApi();
                if (telcomManager != null) {
                    ret = telcomManager.getNetworkCountryIso();
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
        }

        return ret;
    }

    /**
     * Returns the best possible current known location based on static or
     * update information
     *
     * @return location best possible
     */
    public static Location getBestLocation() {
        FeatureFlags fc = TMCoreMediator.getConfiguration();
        // With all three location features off, no location is returned at all.
        if (!fc.isLocationGps() && !fc.isLocationWifi() && !fc.isLocationCell())
            return null;
        TraceMonitor session = TMCoreMediator.getSession();
        Location pLoc = session != null ? session.getLocationTracker().getLastLocation() : null;
        Location lastKnownLoc = getLastKnownLocation();
        if (isBetterLocation(pLoc, lastKnownLoc))
            return pLoc;
        return lastKnownLoc;
    }

    /**
     * Returns the time offset of the current location
     *
     * @return time in seconds
     */
    public static long getLocationAgeSeconds(Location pLoc) {
        if (pLoc == null)
            return 0;
        // Absolute value, so a fix time in the future still gives a positive age.
        return Math.abs(SystemInfo.getCurrentTimeMillis() - pLoc.getTime()) / 1000;
    }

    /**
     * Returns the last known location of the Android location manager
     *
     * @return location
     */
    private static Location getLastKnownLocation() {
        Location pLoc = null;
        LocationProvider ilManager = ServiceRegistry.getLocationProvider();
        if (ilManager == null)
            return null;

        for (String p : ilManager.getProviders()) {
            Location aux = null;
            boolean isEnabled = false;
            try {
                aux = ilManager.getLastKnownLocation(p);
                // Providers that the feature flags turn off are skipped, even when they hold a
                // cached fix.
                if (aux == null || !isProviderEnabled(aux.getProvider())) {
                    Logger.logInfoFor(LocationUtil.class, "getLastKnownLocation[prv=" + p + "]: null");
                } else {
                    isEnabled = true;
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logInfoFor(LocationUtil.class, "getLastKnownLocation[prv=" + p + "]: " + e.toString());
            }
            if (isEnabled) {
                Logger.logInfoFor(LocationUtil.class, "getLastKnownLocation[prv=" + p + "]: " + new Date(aux.getTime()));
                // Keeps the newest fix among the enabled providers, and ignores accuracy here.
                if (pLoc == null || aux.getTime() > pLoc.getTime()) {
                    pLoc = aux;
                }
            }
        }
        return pLoc;
    }

    /**
     * Checks to see if a provider is enabled
     *
     * @param pProvider provider name
     * @return true if the provider is enabled
     */
    public static boolean isProviderEnabled(String pProvider) {
        FeatureFlags nFeatureConfig = TMCoreMediator.getConfiguration();
        Boolean gps = nFeatureConfig.isLocationGps();
        Boolean net = nFeatureConfig.isLocationWifi();
        // A passive or unnamed provider counts as enabled if either gps or wifi location is on.
        if (pProvider == null || pProvider.equals(LocationManager.PASSIVE_PROVIDER))
            return gps || net;
        if (pProvider.equals(LocationManager.GPS_PROVIDER))
            return gps;
        // Any provider other than gps, network and passive is always treated as enabled.
        return !pProvider.equals(LocationManager.NETWORK_PROVIDER) || net;
    }

    /**
     * Checks to see if a candidate location is better than a reference location
     *
     * @param pCandLoc    candidate location
     * @param pRefLoc     reference location
     * @return true if the candidate location is "better"
     */
    public static boolean isBetterLocation(Location pCandLoc, Location pRefLoc) {
        // Check for uninitialized locations
        if (pCandLoc == null && pRefLoc == null)
            return false;
        if (pCandLoc != null && pRefLoc == null)
            return true;
        if (pCandLoc == null && pRefLoc != null)
            return false;

        try {
            // Check whether the new location fix is newer or older
            long timeDelta = pCandLoc.getTime() - pRefLoc.getTime();
            if (timeDelta > MAX_LOCATION_UPDATE_TIME) {
                // New location is significantly newer
                return true;
            }
            if (timeDelta < -MAX_LOCATION_UPDATE_TIME) {
                // New location significantly older
                return false;
            }

            // Check whether the new location fix is more or less accurate
            float candAccuracy = pCandLoc.getAccuracy();
            float refAccuracy = pRefLoc.getAccuracy();

            // An accuracy of zero or less counts the same as having no accuracy.
            boolean hasCand = pCandLoc.hasAccuracy() && candAccuracy > 0;
            boolean hasRef = pRefLoc.hasAccuracy() && refAccuracy > 0;

            if (!hasCand && !hasRef) {
                return timeDelta > 0;
            } else if (hasCand && !hasRef) {
                return true;
            } else if (!hasCand && hasRef) {
                return false;
            }

            // Check whether the new location fix is more or less accurate
            float deltaAccuracy = candAccuracy - refAccuracy / 4.0F;
            // The cast truncates toward zero, so any difference in (-1,1) counts as equal.
            int accuracyDelta = (int) deltaAccuracy;
            if (accuracyDelta < 0) {
                // New location significantly more accurate
                return true;
            } else if (accuracyDelta == 0 && timeDelta > 0) {
                // Cant say which is better, but at least it is fresher than last knwon
                return true;
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return false;
    }

}
