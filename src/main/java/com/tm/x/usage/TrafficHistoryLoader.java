package com.tm.x.usage;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.tm.common.AsyncTaskRequest;
import com.tm.common.DateUtil;
import com.tm.config.DataUsageCounter;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.quota.UsageLimit.RoamingType;
import com.tm.quota.DataLimit.DataConnectionType;
import com.tm.quota.DataLimit.DataDirection;
import com.tm.location.LocTrafficMediator;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.trace.RatTraceEntry;
import com.tm.trace.RatTraceLog;
import com.tm.trace.TrafficCounters;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Reads the traffic history
 */
public final class TrafficHistoryLoader {

	private static TrafficHistoryLoader instance;

	private TrafficHistoryLoader() {
	}

	/**
	 * Allows to get the singleton instance of {@code TrafficHistoryLoader}
	 *
	 * @return the singleton instance
	 */
	public static synchronized TrafficHistoryLoader getInstance() {
		// Created lazily on first call; the synchronized method keeps two threads from creating
		// separate instances.
		if (instance == null) {
			instance = new TrafficHistoryLoader();
		}
		return instance;
	}

	/**
	 * Gets the historical data for a given period
	 *
	 * @param listener
	 *            listener that will be alerted on the result
	 * @param startTs
	 *            Unix time of the start of the period
	 * @param endTs
	 *            Unix time of the end of the period
	 * @return a reference to the running task
	 */
	@SuppressLint("NewApi")
	public synchronized DataRequest requestHistory(HistoryListener listener,
												   long startTs, long endTs) {
		// Stays null when no session exists, so callers must handle a null request and no listener
		// is notified.
		DataRequest result = null;
		TraceMonitor session = TMCoreMediator.getSession();
		if (session != null) {
			UsageTracker tracker = session.getUsageTracker();
			AsyncTask queryTask;
			// A TrafficTrace tracker gets the per-uid task; any other tracker is cast to
			// DataUsageTracker, so a tracker of a third type would throw ClassCastException here.
			if (tracker instanceof TrafficTrace) {
				queryTask = new TrafficHistoryTask((TrafficTrace) tracker,
						listener, startTs, endTs);
			} else {
				queryTask = new CombinedHistoryTask((DataUsageTracker) tracker,
						listener, startTs, endTs);
			}
			// Started before the wrapper is built; if the pool rejects the task, the returned
			// request still wraps a task that never runs.
			executeTask(queryTask);
			result = new AsyncTaskRequest(queryTask);
		}
		return result;
	}

	/**
	 * Gets the traffic periods for the given time range
	 *
	 * @param listener
	 *            listener that will be alerted on the result
	 * @param startTs
	 *            Unix time of the start of the period
	 * @param endTs
	 *            Unix time of the end of the period
	 * @return a reference to the running task
	 */
	public synchronized DataRequest requestPeriods(PeriodListener listener,
												   long startTs, long endTs) {
		final AsyncTask queryTask = new PeriodSnapshotTask(listener, startTs, endTs);
		executeTask(queryTask);
		DataRequest result = new AsyncTaskRequest(queryTask);
		return result;
	}

	/**
	 * Selects the TrafficCounters for one RoamingType
	 *
	 * @param entry
	 *            the Object containing the roaming types
	 * @param type
	 *            the requested RoamingType
	 * @return the TrafficCounters for the RoamingType
	 */
	public TrafficCounters selectByCategory(TrafficPeriod entry,
											RoamingType type) {
		TrafficCounters result = new TrafficCounters();
		// A null type throws NullPointerException at this switch; an unlisted constant falls back
		// to the total counters.
		switch (type) {
			case TOTAL: {
				result = entry.getTotal();
				break;
			}
			case ROAMING: {
				result = entry.getRoaming();
				break;
			}
			case NON_ROAMING: {
				result = entry.getNonRoaming();
				break;
			}
			case HOME: {
				result = entry.getHome();
				break;
			}
			case WORK: {
				result = entry.getWork();
				break;
			}
			default: {
				result = entry.getTotal();
				break;
			}
		}
		return result;
	}

	/**
	 * Selects the byte count for a direction and a connection type
	 *
	 * @param data
	 *            byte counters containing all types
	 * @param axis
	 *            the requested direction
	 * @param inner
	 *            the requested connection type
	 * @return the selected byte count
	 */
	public long pickBytes(TrafficCounters data, DataDirection axis,
						  DataConnectionType inner) {
		long result = 0;
		// RX and TX return the counter of the chosen connection type, and any other direction sums
		// its rx and tx.
		if (axis == DataDirection.RX) {
			if (inner == DataConnectionType.MOBILE) {
				result = data.mobileRx;
			} else {
				result = data.wifiRx;
			}
		} else if (axis == DataDirection.TX) {
			if (inner == DataConnectionType.MOBILE) {
				result = data.mobileTx;
			} else {
				result = data.wifiTx;
			}
		} else {
			if (inner == DataConnectionType.MOBILE) {
				result = data.mobileRx + data.mobileTx;
			} else {
				result = data.wifiRx + data.wifiTx;
			}
		}
		return result;
	}

	/**
	 * Groups the data given for each iteration of the list
	 *
	 * @param countersList
	 * 				  the list of all available traffic history
	 * @param firstTs
	 * 			the lower boundary of aggregation window
	 * @param lastTs
	 * 			the upper boundary of aggregation window
	 * @return aggregated TrafficPeriod
	 */
	public TrafficPeriod aggregatePeriods(List<TrafficPeriod> countersList, long firstTs, long lastTs) {

		// With a null or fully filtered list the result keeps firstTime 0 and count 1.
		TrafficPeriod result = new TrafficPeriod();

		if (countersList != null) {
			for (TrafficPeriod period : countersList) {
				// Only a period's start time is tested, and both bounds are inclusive; a period
				// starting exactly at lastTs is counted.
				if (period.firstTime >= firstTs && period.firstTime <= lastTs) {
					result.accumulate(period);
				}
			}
		}

		return result;
	}

	private void executeTask(AsyncTask task){
		try {
			// Runs on the shared pool so queries can overlap instead of queueing behind each other
			// on the serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			// task overload exception
		}
	}

	/**
	 * Allows to be notified about the result processing
	 */
	public static interface HistoryListener {
		void onStart();

		void onComplete(List<UidStats> result);
	}

	private static class TrafficHistoryTask extends
			AsyncTask<Object, Void, List<UidStats>> {

		private TrafficTrace trafficTrace;

		HistoryListener listener;

		long startTs;

		long endTs;

		/**
		 * Used only by CombinedHistoryTask, which sets the fields itself and leaves trafficTrace
		 * null.
		 */
		TrafficHistoryTask() {
		}

		TrafficHistoryTask(TrafficTrace tracer, HistoryListener listener,
						   long startTs, long endTs) {
			this.trafficTrace = tracer;
			this.listener = listener;
			this.startTs = startTs;
			this.endTs = endTs;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected List<UidStats> doInBackground(Object... params) {
			return buildRecords(params);
		}

		protected List<UidStats> buildRecords(Object... params) {

			List<UidStats> result = new ArrayList<>();

			TrafficCounters totals = new TrafficCounters();
			TotalTrafficStore total = TMCoreMediator.getInstance().getTotalTrafficStore();
			if (total != null) {
				// Daily totals are recorded before reading, so the range below includes the latest
				// counts.
				total.recordDailyTotals();
				totals = total.getTotals(startTs, endTs);
			}

			List<UidTraffic> entryList = trafficTrace.getEntryList();
			if (entryList != null && !entryList.isEmpty()) {
				for (UidTraffic entry : entryList) {
					UidStats stats = entry.getStats(startTs, endTs);
					// The uid 1 entry (total traffic) may be replaced by the stored totals, a uid 2
					// entry is left out, and every other entry is added unchanged.
					if (entry.getUid() == 1) {
						appendRecord(result, totals, stats);
					} else if (entry.getUid() != 2) {
						result.add(stats);
					}
				}

				// The difference row is appended only when a uid 1 row is present in the list.
				UidStats row = computeDifference(result);
				if (row != null) {
					result.add(row);
				}
			}
			return result;
		}

		private void appendRecord(List<UidStats> result,
								  TrafficCounters totals, UidStats stats) {
			long limit = stats.getMobileTotal() + stats.getWifiTotal();
			long checksum = totals.mobileRx + totals.mobileTx + totals.wifiRx
					+ totals.wifiTx;
			// The stored totals replace the entry only when their four-way sum exceeds the entry's
			// own mobile plus wifi total.
			if (checksum > limit) {
				UidStats combination = new UidStats(stats.getUid(),
						stats.isFlagged(), false);
				combination.addMobileRx(totals.mobileRx);
				// The totals go into the combined row in the order mobileRx, mobileTx, wifiRx,
				// wifiTx, one per add call.
				combination.addMobileTx(totals.mobileTx);
				combination.addWifiRx(totals.wifiRx);
				combination.addWifiTx(totals.wifiTx);
				result.add(combination);
			} else {
				result.add(stats);
			}
		}

		private UidStats computeDifference(List<UidStats> result) {

			UidStats total = null;

			long rem = 0;

			long txm = 0;

			long rwf = 0;

			long txw = 0;

			if (!result.isEmpty()) {
				for (UidStats uid : result) {
					// The uid 1 row is the reference total; the last such row wins if there are
					// several, and all other rows are summed.
					if (uid.getUid() == 1) {
						total = uid;
					} else {
						rem += uid.getMobileRx();
						txm += uid.getMobileTx();
						rwf += uid.getWifiRx();
						txw += uid.getWifiTx();
					}
				}
			}

			UidStats diff = null;

			if (total != null) {
				// Math.abs keeps each field non-negative, so a sum above the total yields the same
				// size as a sum below it. For example, total 100 with others 130 gives 30.
				diff = new UidStats(6, false, false);
				diff.addMobileRx(Math.abs(total.getMobileRx() - rem));
				diff.addMobileTx(Math.abs(total.getMobileTx() - txm));
				diff.addWifiRx(Math.abs(total.getWifiRx() - rwf));
				diff.addWifiTx(Math.abs(total.getWifiTx() - txw));
			}
			return diff;
		}

		@Override
		protected void onPostExecute(List<UidStats> result) {
			super.onPostExecute(result);
			if (listener != null) {
				listener.onComplete(result);
			}
		}
	}

	/**
	 * Asynchronously builds the traffic periods for the given time range
	 */
	private static class PeriodSnapshotTask extends
			AsyncTask<Object, Void, List<TrafficPeriod>> {

		private PeriodListener listener;

		private long startTs;

		private long endTs;

		PeriodSnapshotTask(PeriodListener listener, long startTs, long endTs) {
			this.listener = listener;
			this.startTs = startTs;
			this.endTs = endTs;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected List<TrafficPeriod> doInBackground(Object... params) {
			return buildSnapshots(params);
		}

		protected List<TrafficPeriod> buildSnapshots(Object... params) {

			List<TrafficPeriod> result = new ArrayList<>();

			TraceMonitor session = TMCoreMediator.getSession();

			if (session != null) {
				// Refreshed before reading so the daily map includes the most recent traffic.
				TMCoreMediator.getInstance().updateTrafficStats();

				TotalTrafficStore totals = TMCoreMediator.getInstance()
						.getTotalTrafficStore();

				if (totals != null) {
					totals.recordDailyTotals();

					// The TreeMap keeps days in ascending key order, so the result list is sorted
					// by day.
					TreeMap<Long, TrafficCounters> tmpTreeMap = totals.getDailyStatsRange(startTs, endTs);

					LocTrafficMediator trafficMediator = TMCoreMediator.getInstance().getLocTrafficMediator();

					TreeMap<Long, TrafficCounters> roamingMap = null;
					TreeMap<Long, TrafficCounters> workMap = null;
					TreeMap<Long, TrafficCounters> homeMap = null;
					TreeMap<Long, TrafficCounters> spentMap = null;

					if (trafficMediator != null) {
						roamingMap = trafficMediator.getTrafficMap(LocTrafficMediator.Place.ROAMING, startTs, endTs);
						workMap = trafficMediator.getTrafficMap(LocTrafficMediator.Place.WORK, startTs, endTs);
						homeMap = trafficMediator.getTrafficMap(LocTrafficMediator.Place.HOME, startTs, endTs);
						spentMap = trafficMediator.getTrafficMap(LocTrafficMediator.Place.SPENT_OUT, startTs, endTs);
					}

					// Only days present in the daily totals produce periods, and place maps are
					// looked up by the same day key.
					for (Map.Entry<Long, TrafficCounters> entry : tmpTreeMap.entrySet()) {
						TrafficPeriod count = new TrafficPeriod();
						count.firstTime = entry.getKey();
						count.total.copyFrom(entry.getValue());

						if (roamingMap != null) {
							// Days missing from a place map pass null to copyFrom.
							count.roaming.copyFrom(roamingMap.get(count.firstTime));
						}
						if (workMap != null) {
							count.work.copyFrom(workMap.get(count.firstTime));
						}
						if (homeMap != null) {
							count.home.copyFrom(homeMap.get(count.firstTime));
						}
						if (spentMap != null) {
							count.spentOut.copyFrom(spentMap.get(count.firstTime));
						}
						// Non-roaming is derived as total minus roaming. For example, 500 total
						// and 120 roaming give 380.
						count.nonRoaming.copyFrom(count.total);
						count.nonRoaming.subtract(count.roaming);

						result.add(count);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<TrafficPeriod> result) {
			super.onPostExecute(result);
			if (listener != null) {
				listener.onComplete(result);
			}
		}
	}

	/**
	 * Allows to be notified about the result processing
	 */
	public static interface PeriodListener {
		void onStart();

		void onComplete(List<TrafficPeriod> result);
	}

	private static class CombinedHistoryTask extends TrafficHistoryTask {

		private DataUsageTracker source;

		CombinedHistoryTask(DataUsageTracker source, HistoryListener listener,
							long startTs, long endTs) {
			this.source = source;
			this.listener = listener;
			this.startTs = startTs;
			this.endTs = endTs;
		}

		@Override
		protected List<UidStats> doInBackground(Object... params) {
			return buildRecords(params);
		}

		@Override
		protected List<UidStats> buildRecords(Object... params) {
			// The list comes from the tracker and gets the total row appended to it.
			List<UidStats> result = source.getAppStats(startTs, endTs);

			appendTotal(result);

			return result;
		}

		// appends a total row (uid 1) summing all records
		private void appendTotal(List<UidStats> result) {

			// Uid 1 marks the total row, which is the same marker TrafficHistoryTask treats as the
			// reference total.
			UidStats total = new UidStats(1, false, false);
			for (UidStats uid : result) {
				total.addMobileRx(uid.getMobileRx());
				total.addMobileTx(uid.getMobileTx());
				total.addWifiRx(uid.getWifiRx());
				total.addWifiTx(uid.getWifiTx());
			}

			result.add(total);
		}

	}

	public static class TrafficPeriod {

		TrafficCounters total = new TrafficCounters();

		TrafficCounters roaming = new TrafficCounters();

		TrafficCounters nonRoaming = new TrafficCounters();

		TrafficCounters work = new TrafficCounters();

		TrafficCounters home = new TrafficCounters();

		TrafficCounters spentOut = new TrafficCounters();

		long firstTime = 0;

		long lastTime = 0;

		/**
		 * Starts at 1 and is incremented by each accumulate, so it is one more than the number of
		 * merged periods.
		 */
		long count = 1;

		public TrafficCounters getTotal() {
			return total;
		}

		public TrafficCounters getRoaming() {
			return roaming;
		}

		public TrafficCounters getNonRoaming() {
			return nonRoaming;
		}

		public TrafficCounters getHome() {
			return home;
		}

		public TrafficCounters getWork() {
			return work;
		}

		public long getFirstTime() {
			return firstTime;
		}

		public void accumulate(TrafficPeriod period) {
			// A zero firstTime means no period has been merged yet; the first merged period sets
			// it, and lastTime follows the most recent one.
			if (firstTime == 0) {
				firstTime = period.firstTime;
			}

			total.add(period.total);
			roaming.add(period.roaming);
			nonRoaming.add(period.getNonRoaming());
			this.work.add(period.work);
			this.home.add(period.home);
			this.spentOut.add(period.spentOut);

			lastTime = period.firstTime;
			count++;
		}
	}

	public DataRequest requestDailyTraffic(int daysBack, NetPerformData.RadioAccessTechnology radioAccessTechnology, DailyTrafficCallback callBack) {
		DailyTrafficTask task = new DailyTrafficTask(daysBack, radioAccessTechnology, callBack);
		// Unlike executeTask, a RejectedExecutionException here reaches the caller.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return new AsyncTaskRequest(task);
	}

	static class DailyTrafficTask extends AsyncTask<Void, Void, TreeMap<Long, DataUsageCounter>> {

		private int days;
		private NetPerformData.RadioAccessTechnology technology;
		private DailyTrafficCallback callback;

		DailyTrafficTask(int daysBack, NetPerformData.RadioAccessTechnology radioAccessTechnology, DailyTrafficCallback callBack) {
			days = daysBack;
			technology = radioAccessTechnology;
			callback = callBack;
		}

		@Override
		protected TreeMap<Long, DataUsageCounter> doInBackground(Void... args) {
			return computeDaily(args);
		}

		@Override
		protected void onPostExecute(TreeMap<Long, DataUsageCounter> result) {
			deliverResult(result);
		}

		protected void deliverResult(TreeMap<Long, DataUsageCounter> result) {
			super.onPostExecute(result);
			// The callback is called without a null check, so the caller must supply one.
			callback.onDailyTrafficReady(result);
		}

		protected TreeMap<Long, DataUsageCounter> computeDaily(Void... args) {
			TreeMap<Long, DataUsageCounter> result = createEmptyDays();
			List<RatTraceEntry> logEntries = RatTraceLog.loadEntries(days);
			for (RatTraceEntry entry : logEntries) {
				// Entries are matched only when their time equals a generated day start exactly;
				// all other entries are dropped.
				if (result.containsKey(entry.time)) {
					DataUsageCounter counter = result.get(entry.time);
					accumulate(counter, entry);
				}
			}
			return result;
		}

		private TreeMap<Long, DataUsageCounter> createEmptyDays() {
			// Keys run from today's start back days-1 days; a zero or negative days value yields
			// an empty map.
			long timeStamp = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis());
			TreeMap<Long, DataUsageCounter> tmp = new TreeMap<>();
			for (int i = 0; i < days; i++) {
				DataUsageCounter counter = new DataUsageCounter();
				tmp.put(timeStamp, counter);
				// one day in milliseconds
				timeStamp -= 86400000L;
			}
			return tmp;
		}

		private void accumulate(DataUsageCounter counter, RatTraceEntry entry) {
			// Only the two listed technologies add anything; any other value leaves the counter
			// empty.
			switch (technology) {
				case MOBILE_ONLY:
					if (entry.getNetworkType() != NetworkTypeResolver.NetworkClass.CLASS_WIFI) {
						// The entry's duration is what gets passed as the byte amount.
						counter.addBytes(entry.getNetworkType(), entry.duration);
					}
					break;
				case MOBILE_AND_WIFI:
					counter.addBytes(entry.getNetworkType(), entry.duration);
					break;
			}
		}
	}

	public interface DailyTrafficCallback {
		void onDailyTrafficReady(TreeMap<Long, DataUsageCounter> result);
	}
}
