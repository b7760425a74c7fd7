/*
 * Listens for package install and removal broadcasts while it has listeners and reports them as
 * added or removed events carrying the original intent. Two different removal actions map onto the
 * one removed callback.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;

public class PackageChangeMonitor extends BroadcastMonitor<ReceiverListener> {

	PackageChangeMonitor(Context context) {
		super(context);
		// Appends the class name to the inherited log tag, so this monitor's log lines can be told
		// apart.
		tag += getClass().getName();
	}

	@Override
	public void onBroadcast(Context context, Intent intent) {
		try {
			if (intent == null)
				return;

			String action = intent.getAction();
			Logger.logInfo(tag, "onReceive: " + action);

			// Any action without a case here is logged and then ignored.
			switch (action) {
				case Intent.ACTION_PACKAGE_FULLY_REMOVED: // API 14
				case Intent.ACTION_UID_REMOVED:
					notifyPackageRemoved(intent);
					break;
				case Intent.ACTION_PACKAGE_ADDED:
					notifyPackageAdded(intent);
					break;
			}
		} catch (Exception ex) {
			TMCoreMediator.reportException(ex);
		}
	}

	@Override
	void onFirstListener() {
		IntentFilter filter = new IntentFilter();

		if (ServiceRegistry.getSdkVersion() >= 14) {
			filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		}
		filter.addAction(Intent.ACTION_UID_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		// With a data scheme set, the filter matches only intents whose data uses the package
		// scheme.
		filter.addDataScheme("package");

		registerReceiver(filter);
	}

	@Override
	void onLastListenerRemoved() {
		unregisterReceiver();
	}

	private synchronized void notifyPackageAdded(Intent intent) {
		for (final ReceiverListener listener : snapshotListeners()) {
			listener.onPackageAdded(intent);
		}
	}

	private synchronized void notifyPackageRemoved(Intent intent) {
		for (final ReceiverListener listener : snapshotListeners()) {
			listener.onPackageRemoved(intent);
		}
	}

}
