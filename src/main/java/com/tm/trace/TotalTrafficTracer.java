/*
 * Sends snapshots of device-wide traffic counters as "TotalTrafficTrace" JSON payloads through the
 * mediator. The constructor registers for data-connection and Wi-Fi events, takes an "init"
 * snapshot at once and schedules a "scheduler" snapshot after a five-minute delay. Later snapshots
 * follow mobile data connecting or disconnecting and Wi-Fi becoming enabled or disabled.
 */
package com.tm.trace;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.json.JsonObject;
import com.tm.monitor.ConnectionListener;
import com.tm.monitor.DataConnectionListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TotalTrafficTracer implements DataConnectionListener, ConnectionListener {

	public TotalTrafficTracer(){
		TMCoreMediator.getInstance().getNetworkMonitor().addDataConnectionListener(this);
		TMCoreMediator.getInstance().getNetworkMonitor().addConnectionListener(this);
		Schedulers.computationThread().schedule(new Runnable() {
			@Override
			public void run() {
				traceTrigger("scheduler");
			}
		},5, TimeUnit.MINUTES);
		traceTrigger("init");
	}
	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		// Intermediate states such as connecting or suspended produce no snapshot.
		if (state == TelephonyManager.DATA_CONNECTED || state == TelephonyManager.DATA_DISCONNECTED){
			traceTrigger("onDataConnectionStateChanged");
		}
	}
	
	@Override
	public void onRssiChanged(int rssi) {
	}

	@Override
	public void onWifiStateChanged(int state) {
		// Transitional enabling and disabling states are ignored.
		if (state==WifiManager.WIFI_STATE_ENABLED||state==WifiManager.WIFI_STATE_DISABLED)
		traceTrigger("onWifiStateChanged");
	}

	@Override
	public void onNetworkInfoChanged(NetworkInfo info) {
	}

	@Override
	public void onScanResultsAvailable(List<ScanResult> sResults) {
	}
	
	/**
	 * Each entry holds the time, the trigger name, whether mobile is connected, and TrafficStats
	 * totals and mobile-only byte counts since boot, which read as UNSUPPORTED where the device
	 * lacks counters.
	 */
	private void traceTrigger(String trigger) {
		JsonObject entry = new JsonObject().putObject("entry",
				new JsonObject().putTimestamp("ts", SystemInfo.getCurrentTimeMillis()).put("trigger", trigger).
						putBoolean("isMobile", NetworkUtil.isMobileConnected()).
						putLong("totalRx",TrafficStats.getTotalRxBytes()).putLong("totalTx", TrafficStats.getTotalTxBytes()).
						putLong("mobileRx",TrafficStats.getMobileRxBytes()).putLong("mobileTx", TrafficStats.getMobileTxBytes()));
		TMCoreMediator.getInstance().sendPayload("TotalTrafficTrace",entry.toString());
	}
	
	

}
