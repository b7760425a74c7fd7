/*
 * Static access to stored speed test results. Each method forwards to a data helper that is looked
 * up on first use and then kept in a static field.
 */
package com.tm.v.speedtest;

import com.tm.common.DataHelper;
import com.tm.config.TMCoreMediator;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;

import java.util.List;

public class ResultHistory extends SpeedTestHistory {

	private static DataHelper store;

	public static void save(SpeedTestResult result) {
		getStore().insertSpeedtest(result);
	}

	public static void clear() {
		getStore().clearSpeedtest();
	}

	public static void delete(SpeedTestResult result) {
		getStore().deleteSpeedtestEntry(result);
	}

	public static void deleteAll(List<SpeedTestResult> results) {
		getStore().deleteSpeedtestEntries(results);
	}

	public static SpeedTestResult[] getRecent(int startId) {
		return getStore().loadSpeedtests(startId);
	}

	private static DataHelper getStore() {
		// Only a non-null store is kept, so if the lookup returns null, the next call tries again.
		if (store == null) {
			store = TMCoreMediator.getDataCollector();
		}
		return store;
	}
}
