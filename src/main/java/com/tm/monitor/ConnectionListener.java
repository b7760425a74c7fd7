package com.tm.monitor;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callbacks for network type, network info, Wi-Fi scan results and network state changes.
 */
public interface ConnectionListener
{
	void onNetworkTypeChanged(int type);

	void onNetworkInfoChanged(NetworkInfo info);

	void onScanResults(List<ScanResult> results);
	
	void onNetworkStateChanged(int ncs);
}
