package com.tm.netprobe;

import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.network.NetworkUtil;
import com.tm.networktype.NetworkTypeResolver;

/**
 * Captures the connection type, subtype and name at one moment; fields keep their defaults (-1,
 * -1, "") until set by create or the setters.
 */
public class NetworkSnapshot {
    private int networkType = -1;

    private int subType = -1;

    private String networkName = "";

    /**
     * Gets the connection type ID ({@link ConnectivityManager#TYPE_WIFI} or {@link ConnectivityManager#TYPE_MOBILE}).
     *
     * @return current network type
     */

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Gets the network subtype ID.
     *
     * @return current subtype
     */

    public int getSubType() {
        return subType;
    }

    /**
     * Gets the network name.
     *
     * @return the name of the current mobile provider or connected ssid
     */

    public String getNetworkName() {
        return networkName;
    }

    @SuppressWarnings("unused")
    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    @SuppressWarnings("unused")
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    @SuppressWarnings("unused")
    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Creates a new snapshot with the supplied network state.
     *
     * @param wifi <code>true</code> for Wi-Fi; <code>false</code> for other
     * @return the captured snapshot
     */

    public static NetworkSnapshot create(boolean wifi) {
        // Subtype stays -1 for Wi-Fi, since only the mobile branch reads it.
        NetworkSnapshot networkSnapshot = new NetworkSnapshot();

        networkSnapshot.networkType = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;

        if (wifi) {
            // With SSID collection disabled the name is left empty rather than read, so no SSID is
            // stored.
            networkSnapshot.networkName = TMCoreMediator.getConfiguration().isWifiSsid() ? getWifiSsid(): "";
        } else {
            networkSnapshot.subType = NetworkTypeResolver.getNetworkSubtype();
            networkSnapshot.networkName = NetworkUtil.getNetworkOperator().getOperatorName();
        }

        return networkSnapshot;
    }

    /**
     * Returns "" when there is no connection info or no SSID, so callers never get null.
     */
    private static String getWifiSsid() {
        WifiInfo info = ServiceRegistry.getWifiApi().getConnectionInfo();

        String ssid = info != null ? info.getSSID() : null;

        return ssid != null ? ssid : "";
    }
}
