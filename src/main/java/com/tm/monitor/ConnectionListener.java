package com.tm.monitor;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callbacks for Wi-Fi state, network info, scan results and RSSI changes, as WifiStateMonitor relays them.
 */
public interface ConnectionListener
{
	void onWifiStateChanged(int state);

	void onNetworkInfoChanged(NetworkInfo info);

	void onScanResultsAvailable(List<ScanResult> results);
	
	void onRssiChanged(int rssi);
}
