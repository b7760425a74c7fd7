/*
 * Narrow view of Android's WifiManager. It covers connection info, scan results, Wi-Fi and
 * access-point state, configured networks and DHCP info.
 */
package com.tm.t.platform;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface WifiProvider {

    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    int getWifiState();

    List<WifiConfiguration> getConfiguredNetworks();

    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    boolean isWifiApEnabled();
}
