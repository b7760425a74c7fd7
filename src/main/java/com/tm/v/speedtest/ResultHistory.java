package com.tm.v.speedtest;

import com.tm.common.DataHelper;
import com.tm.config.TMCoreMediator;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;

import java.util.List;

public class ResultHistory extends SpeedTestHistory {

	private static DataHelper store;

	/**
	 * Stores the result through the shared data helper, which is created on first use.
	 */
	public static void save(SpeedTestResult st) {
		getStore().insertSpeedtest(st);
	}

	public static void clear() {
		getStore().clearSpeedtest();
	}

	public static void add(SpeedTestResult res) {
		getStore().deleteSpeedtestEntry(res);
	}

	public static void saveAll(List<SpeedTestResult> all) {
		getStore().deleteSpeedtestEntries(all);
	}

	public static SpeedTestResult[] getRecent(int resultsToLoad) {
		return getStore().loadSpeedtests(resultsToLoad);
	}

	/**
	 * Resolved lazily so the collector is fetched only when history is first touched. There is no
	 * locking, so concurrent first calls may each fetch it.
	 */
	private static DataHelper getStore() {
		if (store == null) {
			store = TMCoreMediator.getDataCollector();
		}
		return store;
	}
}
