/*
 * Samples per-app byte counters 20 minutes after construction on API 22 and up, to find which
 * installed packages sent or received data. The AsyncTask first fills apps with the installed
 * packages in onPreExecute. Then doInBackground sums rx and tx bytes for each uid and swaps in a
 * new uid-to-bytes map under lock, and getAppsWithTraffic later pairs that map with apps. On API
 * 23, while usage access is not known to be required, the same pass checks whether only this app's
 * uid showed traffic; if so, onPostExecute asks the permission checker to initialise the usage
 * stats app op.
 */
package com.tm.trace;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.config.TrafficCounter;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.usage.packages.PackageInfos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class acts as an API to monitor cell traffic.
 */
public class CellTrafficMonitor {

	/**
	 * Static, so it is shared by every instance; it guards the swap of lastBytesByUid against
	 * reads in getAppsWithTraffic.
	 */
	private static final Object lock = new Object();

	/**
	 * Rx plus tx byte totals of the uids kept by the last sample; only uids with traffic are
	 * stored, so an empty map means no sample has run yet or none found traffic.
	 */
	private SparseArray<Long> lastBytesByUid = new SparseArray<>();
	private List<PackageInfos.PackageSummary> apps;

	private int sdkLevel;
	private int currentUid;

	/**
	 * Constructor
	 */
	public CellTrafficMonitor() {
		apps = new ArrayList<>();
		sdkLevel = ServiceRegistry.getSdkVersion();
		currentUid = SystemInfo.getAppUid();
		scheduleUpdate();
	}

	/**
	 * Return the list of apps that had traffic since the last update.
	 *
	 * @return The sparse array which associates an app uid with a package
	 *         summary. The list is empty if no package had traffic since
	 *         the last update.
	 */

	public SparseArray<PackageInfos.PackageSummary> getAppsWithTraffic() {

		final SparseArray<PackageInfos.PackageSummary> result = new SparseArray<>();

		synchronized (lock) {
			// Returns an empty array before the first sample has run or when that sample found no
			// traffic.
			if (lastBytesByUid != null && lastBytesByUid.size() > 0 && apps != null && !apps.isEmpty()) {
				for (PackageInfos.PackageSummary p : apps) {

					int uid = p.uid;

					if (lastBytesByUid.indexOfKey(uid) > -1) {
						result.put(uid, p);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Schedule a traffic update after 20 minutes
	 */
	@TargetApi(value = 22)
	private void scheduleUpdate() {
		// Below API 22 nothing is scheduled, so getAppsWithTraffic keeps returning an empty array.
		if (sdkLevel < 22) {
			return;
		}

		Schedulers.computationThread().schedule(
			new Runnable() {

				@Override
				public void run() {
					new TrafficSampleTask().execute();
				}
			}

			, 20L, TimeUnit.MINUTES);
	}

	final class TrafficSampleTask extends AsyncTask<Object, Object, Object> {

		private boolean otherTrafficSeen = false;
		private boolean ownTrafficSeen = false;

		@Override
		protected void onPreExecute() {
			
			try {
				super.onPreExecute();
				apps.clear();
				apps.addAll(TMCoreMediator.getInstance().getInstalledPackages());
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				if (!(apps == null || apps.isEmpty() || lastBytesByUid == null)) {

					int lastSize = lastBytesByUid.size();

					SparseArray<Long> rxtxByUid = new SparseArray<>();

					Boolean flag = AppPrefs.getUsageAccessRequired();
					// Own-traffic tracking happens only while usage access is not known to be required
					// (the flag is unset or false).
					boolean ownTrafficOnly = (flag != null && AppPrefs.getUsageAccessRequired()) ? false : true;
					int appCounter = 0;

					for (PackageInfos.PackageSummary summary : apps) {
						int uid = summary.uid;

						long currentTraffic = TrafficCounter.getRxBytes(uid) + TrafficCounter.getTxBytes(uid);

						if (ownTrafficOnly) {
							trackTraffic(currentTraffic, uid);
						}

						if (currentTraffic > 0) {
							// First sample: with no previous totals, every app with traffic
							// counts, capped at the first 50 in package order.
							if (lastSize == 0) {
								if (appCounter < 50) {
									rxtxByUid.put(uid, currentTraffic);
									appCounter++;
								}
							} else {
								// Later samples keep a uid when its total grew or when the last
								// map had no total for it; e.g. 4000 bytes after 3000 is kept,
								// 3000 after 3000 is dropped.
								if (lastBytesByUid.indexOfKey(uid) > -1) {
									long lastTraffic = lastBytesByUid.get(uid);
									if (currentTraffic - lastTraffic > 0) {
										rxtxByUid.put(uid, currentTraffic);
									}
								} else {
									rxtxByUid.put(uid, currentTraffic);
								}
							}
						}
					}

					// The new map replaces the old one whole, so a uid that dropped out is treated
					// as new by the next comparison.
					synchronized (lock) {
						lastBytesByUid.clear();
						lastBytesByUid = rxtxByUid;
					}
				}
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
			}
			return null;
		}

		@TargetApi(value = 23)
		private void trackTraffic(long traffic, int uid) {
			// Only counts on API 23 with a known own uid; otherTrafficSeen stays true once any
			// other uid shows bytes.
			if (sdkLevel == 23 && currentUid > 0) {
				if (uid != currentUid) {
					otherTrafficSeen |= (traffic > 0);
				} else {
					ownTrafficSeen = (traffic > -1);
				}
			}
		}

		@TargetApi(value = 23)
		private boolean isOwnTrafficOnly() {
			// True only when this app's uid was seen and no other uid had traffic during this
			// pass.
			return sdkLevel == 23 && !otherTrafficSeen && ownTrafficSeen;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				super.onPostExecute(result);
				if (isOwnTrafficOnly() && TMCoreMediator.getPermissionChecker() != null) {
					TMCoreMediator.getPermissionChecker().initUsageStatsAppOp();
				}
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
			}
		}
	}
}
