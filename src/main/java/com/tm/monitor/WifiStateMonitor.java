/*
 * Subscribes to four Wi-Fi broadcasts while listeners exist and turns each into a typed callback:
 * RSSI, adapter state, network info or scan results. Values come from the intent extras, except
 * scan results, which are read from the Wi-Fi provider when their broadcast arrives. Any exception
 * during decoding is reported through TMCoreMediator instead of escaping the receiver.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.WifiProvider;

import java.util.List;

public class WifiStateMonitor extends BroadcastMonitor<ConnectionListener> {

	WifiStateMonitor(Context context) {
		super(context);
	}

	@Override
	public void onBroadcast(Context context, Intent intent) {
		try {
			// A null intent throws here and lands in the catch below.
			Bundle bundle = intent.getExtras();
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return;
			switch (action) {
				case WifiManager.RSSI_CHANGED_ACTION:
					if (bundle != null) {
						// The extra is cast to Integer and unboxed. If it is absent, the unboxing
						// throws and the catch reports it.
						onRssiChanged((Integer) bundle.get(WifiManager.EXTRA_NEW_RSSI));
					}
					break;
				case WifiManager.WIFI_STATE_CHANGED_ACTION:
					if (bundle != null) {
						onWifiStateChanged((Integer) bundle.get(WifiManager.EXTRA_WIFI_STATE));
					}
					break;
				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					if (bundle != null) {
						onNetworkInfoChanged((NetworkInfo) bundle.get(WifiManager.EXTRA_NETWORK_INFO));
					}
					break;
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
					// Without a Wi-Fi provider, the scan broadcast produces no callback.
					if (wifi != null) {
						onScanResultsAvailable(wifi.getScanResults());
					}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			TMCoreMediator.reportException(ex);
		}
	}

	@Override
	void onFirstListener() {
		Logger.logInfo(tag, "Register ROWifiChangedListener");

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(filter);
	}

	@Override
	void onLastListenerRemoved() {
		Logger.logInfo(tag, "Unregister ROWifiChangedListener");
		unregisterReceiver();
	}

	protected void onNetworkInfoChanged(NetworkInfo networkInfo) {
		// Each listener receives the same NetworkInfo, which is null if the extra was missing.
		for (final ConnectionListener listener : snapshotListeners()) {
			listener.onNetworkInfoChanged(networkInfo);
		}
	}

	protected void onScanResultsAvailable(List<ScanResult> results) {
		for (final ConnectionListener listener : snapshotListeners()) {
			listener.onScanResultsAvailable(results);
		}
	}

	protected void onRssiChanged(int newRssi) {
		for (final ConnectionListener listener : snapshotListeners()) {
			listener.onRssiChanged(newRssi);
		}
	}

	protected void onWifiStateChanged(int state) {
		for (final ConnectionListener listener : snapshotListeners()) {
			listener.onWifiStateChanged(state);
		}
	}

	/**
	 * Initialised during construction like the other fields, so its position at the end of the
	 * class does not matter.
	 */
	private WifiProvider wifi = ServiceRegistry.getWifiApi();
}
