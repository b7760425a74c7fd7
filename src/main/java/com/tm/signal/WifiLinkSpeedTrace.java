/*
 * Forwards Wi-Fi updates from connection events to one weakly held WifiInfoListener, always on the
 * main thread. Network-info and Wi-Fi-state changes read the current connection info and report
 * it. They add a link-speed call only when the speed differs from the last one seen. Non-empty
 * scan results are passed straight through, and queued tasks do nothing once the listener has been
 * collected.
 */
package com.tm.signal;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.tm.concurrent.Schedulers;
import com.tm.t.platform.WifiProvider;
import com.tm.monitor.ConnectionListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class WifiLinkSpeedTrace implements ConnectionListener {

	// WiFi information provider
	WifiProvider wifiMonitor;

	// Weak reference to the listener
	private WeakReference<WifiInfoListener> listenerRef;

	// Last WiFi link speed
	private static int lastLinkSpeed = -1;

	public WifiLinkSpeedTrace(WifiInfoListener listener) {
		listenerRef = new WeakReference<>(listener);
	}

	@Override
	public void onRssiChanged(int rssi) {}

	@Override
	public void onNetworkInfoChanged(NetworkInfo networkInfo) {
		notifyLinkSpeed();
	}

	@Override
	public void onScanResultsAvailable(final List<ScanResult> results) {
		// Null or empty scan lists are dropped.
		if (results != null && !results.isEmpty() ) {
			Schedulers.mainThread().schedule(new Runnable() {
				@Override
				public void run() {
					WifiInfoListener listener = listenerRef.get();
					if (listener != null) {
						listener.onScanResultsAvailable(results);
					}
				}
			});
		}
	}

	@Override
	public void onWifiStateChanged(int state) {
		notifyLinkSpeed();
	}


	// Notifies the listener of the current wifi link speed
	private void notifyLinkSpeed() {
		// Without a provider, or with no connection info, nothing is reported and lastLinkSpeed
		// stays as it was.
		if (wifiMonitor == null)
			return;
		WifiInfo wifiInfo = wifiMonitor.getConnectionInfo();
		if (wifiInfo != null) {
			int linkSpeed = wifiInfo.getLinkSpeed();
			notifyListener(listenerRef, wifiInfo, linkSpeed);
			// lastLinkSpeed is static, so all instances share it; its starting value of -1 makes
			// the first speed count as a change unless that speed is also -1.
			lastLinkSpeed = linkSpeed;
		}
	}

	// Informs the weak referenced listener about changed parameters in the main thread.
	private void notifyListener(final WeakReference<WifiInfoListener> ref, final WifiInfo wifiInfo, final int linkSpeed) {
		// Compared before the speed is stored, as the task runs later.
		final boolean speedChanged = lastLinkSpeed != linkSpeed;
		Schedulers.mainThread().schedule(new Runnable() {
			@Override
			public void run() {
				WifiInfoListener listener = ref.get();
				if (listener != null) {
					listener.onWifiInfoChanged(wifiInfo);
					if (speedChanged) {
						listener.onLinkSpeedChanged(wifiInfo);
					}
				}
			}
		});
	}
        
        public interface WifiInfoListener {

		void onWifiInfoChanged(WifiInfo wifiInfo);
		void onLinkSpeedChanged(WifiInfo wifiInfo);
		void onScanResultsAvailable(List<ScanResult> scanResults);

	}

}
