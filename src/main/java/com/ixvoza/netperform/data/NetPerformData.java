package com.ixvoza.netperform.data;

import android.text.TextUtils;

import com.tm.common.DateUtil;
import com.tm.common.RunningAverage;
import com.tm.common.Preconditions;
import com.tm.common.timing.Timing;
import com.tm.config.DataUsageCounter;
import com.tm.config.StatisticsProvider;
import com.tm.config.TMCoreMediator;
import com.tm.config.TaskPlanner;
import com.tm.trace.battery.BatteryRecord;
import com.tm.device.ServiceRegistry;
import com.tm.networktype.NetworkTypeResolver.NetworkScope;
import com.tm.network.SystemInfo;
import com.tm.qos.QosTracker;
import com.tm.trace.TrafficCounters;
import com.tm.usage.packages.PackageInfos.ApplicationSummary;
import com.tm.x.usage.TotalTrafficStore;
import com.tm.x.usage.TrafficHistoryLoader;
import com.tm.x.usage.UidStats;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * Access point for usage statistics; every query returns null or does nothing when data collection
 * is off.
 */
public class NetPerformData {
	private static NetPerformData instance;
	/**
	 * Read once when the instance is created, so later configuration changes do not affect this
	 * instance.
	 */
	boolean dataAvailable = TMCoreMediator.getConfiguration().isDisplayGeneral();

	NetPerformData() {
		// NOP
	}

	public boolean isDataAvailable() {
		return NetPerformContext.isDataCollectionActive() && dataAvailable;
	}

	/**
	 * Get instance
	 * 
	 * @return A reference to the singleton instance of the NetPerformData.
	 *         Return value is never null.
	 */
	public static NetPerformData getInstance() {
		if (instance == null) {
			instance = new NetPerformData();
		}
		return instance;
	}

	/**
	 * Returns the data coverage.
	 * 
	 * @return The data coverage or null if data isn't available.
	 */
	public Double getDataCoverage() {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			StatisticsProvider sp = StatisticsProvider.getInstance();
			return (sp!=null) ? sp.computeAverageScore(NetworkScope.ALL) : null;
		} finally {
			Timing.report("NetPerformData", "getDataCoverage", t, Timing.now());
		}
	}

	/**
	 * Returns the network coverage.
	 * 
	 * @return The network coverage or null if data isn't available.
	 */
	public Double getNetworkCoverage() {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			QosTracker tracker = TMCoreMediator.getInstance().getQosTracker();

			if (tracker == null) {
				return null;
			}

			return tracker.getUptimePercentage();
		} finally {
			Timing.report("NetPerformData", "getNetworkCoverage", t, Timing.now());
		}
	}

	/**
	 * Returns the call success ratio of the past 30 days.
	 * 
	 * @return The call success ratio.
	 */
	public Double getCallSuccessRatio() {
		long clock = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}

			Double csr = null;

			final long to = SystemInfo.getCurrentTimeMillis();
			// 30 days in milliseconds is 2,592,000,000; the trailing L makes the last
			// multiplication long, so the value does not overflow int.
			final long from = to - 30 * 24 * 3600 * 1000L;

			final int[] cnt = StatisticsProvider.getInstance().countSamples(from, to);

			if (cnt != null) {
				// Indices 0 and 3 hold call counts and 2 and 5 hold failures; index 1 is read
				// elsewhere as today's outgoing duration.
				int voiceCalls = cnt[0];
				int dataCalls = cnt[3];
				int failedVoiceCalls = cnt[2];
				int failedDataCalls = cnt[5];

				int calls = voiceCalls + dataCalls;
				// With no calls at all the result stays null, so no division by zero happens.
				if (calls != 0) {
					int fails = failedVoiceCalls + failedDataCalls;

					// Integer division truncates before the subtraction, so the ratio is whole
					// percent; e.g. 1 fail in 3 calls gives 100 - 33 = 67.0.
					csr = (double) (100 - (fails * 100) / calls);
				}
			}
			return csr;
		} finally {
			Timing.report("NetPerformData", "getCallSuccessRatio", clock, Timing.now());
		}
	}

	/**
	 * Requests the mobile data consumption per day for the past 30 days.
	 * 
	 * @param listener
	 *            A DataRequestListener that's being notified with the result of
	 *            this request.
	 * @return A DataRequest that can be used to cancel an ongoing request, or
	 *         null if data isn't available.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestDataUsageMobilePast30Days(final DataRequestListener listener) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			return fetchDataUsage(listener, true);
		} finally {
			Timing.report("NetPerformData", "requestDataUsageMobilePast30Days", t, Timing.now());
		}
	}

	/**
	 * Requests the Wi-Fi data consumption per day for the past 30 days.
	 *
	 * @param listener
	 *            DataRequestListener
	 * @return A DataRequest that can be used to cancel an ongoing request, or
	 *         null if data isn't available.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestDataUsageWifiPast30Days(final DataRequestListener listener) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			return fetchDataUsage(listener, false);
		} finally {
			Timing.report("NetPerformData", "requestDataUsageWifiPast30Days", t, Timing.now());
		}
	}

	/**
	 * Builds one map entry per period, keyed by the period start; if two periods share a start,
	 * the later one overwrites.
	 */
	private DataRequest fetchDataUsage(final DataRequestListener listener, final boolean fetchMobileUsage) throws NetPerformException {
		Preconditions.requireNotNull(listener, "listener");
		
		TrafficHistoryLoader.PeriodListener loaderListener = new TrafficHistoryLoader.PeriodListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(List<TrafficHistoryLoader.TrafficPeriod> usages) {

				TreeMap<Long, Long> dataUsages = new TreeMap<Long, Long>();
				if (usages != null && !usages.isEmpty()) {
					for (TrafficHistoryLoader.TrafficPeriod usage : usages) {
						if (fetchMobileUsage) {
							dataUsages.put(usage.getFirstTime(), usage.getTotal().getMobile());
						} else {
							dataUsages.put(usage.getFirstTime(), usage.getTotal().getWifi());
						}
					}
				}
				// The listener is always called, even with an empty map when no usages come back.
				listener.onRequestFinished(dataUsages);
			}
		};

		StatisticsProvider statisticsProvider = StatisticsProvider.getInstance();
		if (statisticsProvider == null) {
			return null;
		}
		long to = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());

		// 2592000000 is 30 days in milliseconds, counted back from the end of today.
		long from = Math.abs(to - 2592000000L);

		return statisticsProvider.requestTraces(loaderListener, from, to);
	}

	/**
	 * Requests duration of outgoing calls for the past 30 days.
	 * 
	 * @param listener
	 *            A DataRequestListener that's being notified with the result of
	 *            this request.
	 * @return A DataRequest that can be used to cancel an ongoing request, or
	 *         null if data isn't available.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestCallDurationOutgoingPast30Days(final DataRequestListener listener) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			return fetchCallDurations(listener, true);
		} finally {
			Timing.report("NetPerformData", "requestCallDurationOutgoingPast30Days", t, Timing.now());
		}
	}

	/**
	 * Requests duration of incoming calls for the past 30 days.
	 *
	 * @param listener
	 *            A DataRequestListener that's being notified with the result of
	 *            this request.
	 * @return A DataRequest that can be used to cancel an ongoing request, or
	 *         null if data isn't available.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestCallDurationIncomingPast30Days(final DataRequestListener listener) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			return fetchCallDurations(listener, false);
		} finally {
			Timing.report("NetPerformData", "requestCallDurationIncomingPast30Days", t, Timing.now());
		}
	}

	/**
	 * Same window as fetchDataUsage, but the result holds daily call durations, outgoing or
	 * incoming.
	 */
	private DataRequest fetchCallDurations(final DataRequestListener listener, final boolean getOutgoingDuration) throws NetPerformException {
		Preconditions.requireNotNull(listener, "listener");

		com.tm.traffic.history.VoiceHistoryLoader.Listener loaderListener = new com.tm.traffic.history.VoiceHistoryLoader.Listener() {
			@Override
			public void onLoadStarted() {
			}

			@Override
			public void onLoaded(List<com.tm.traffic.history.VoiceHistoryLoader.DailyUsage> usages) {

				TreeMap<Long, Long> dateToDurationMap = new TreeMap<Long, Long>();
				if (usages != null && !usages.isEmpty()) {
					for (com.tm.traffic.history.VoiceHistoryLoader.DailyUsage dailyUsage : usages) {
						if (getOutgoingDuration) {
							dateToDurationMap.put(dailyUsage.getStart(), dailyUsage.getOutgoing().getTotal());
						} else {
							dateToDurationMap.put(dailyUsage.getStart(), dailyUsage.getIncoming().getTotal());
						}

					}
				}
				// The listener is always notified; with no data the map is empty.
				listener.onRequestFinished(dateToDurationMap);
			}
		};
		StatisticsProvider statisticsProvider = StatisticsProvider.getInstance();

		if (statisticsProvider == null) {
			return null;
		}

		long to = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
		long from = Math.abs(to - 2592000000L);
		com.tm.traffic.history.TimeRounder timeRounder = new com.tm.traffic.history.TimeRounder();

		return statisticsProvider.requestVoiceHistory(loaderListener, from, to, timeRounder);
	}

	/**
	 * Requests the total duration of outgoing calls for the current day.
	 * 
	 * @return The total duration of outgoing calls or null if data isn't
	 *         available.
	 */
	public Integer getCallDurationOutgoingToday() {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			long currentDay = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis());
			// The window is one 24-hour day from local midnight; this dereferences without null
			// checks on the provider or the array.
			return StatisticsProvider.getInstance().countSamples(currentDay, currentDay + 86400000L)[1];
		} finally {
			Timing.report("NetPerformData", "getCallDurationOutgoingToday", t, Timing.now());
		}
	}

	/**
	 * Requests the total mobile data consumption for the current day.
	 * 
	 * @return The total consumed mobile data or null if data isn't available.
	 */
	public Long getDataUsageMobileToday() {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}

			TMCoreMediator core = TMCoreMediator.getInstance();
			// The return value is ignored here, unlike in the Wi-Fi variant, which returns null
			// when there is no session.
			TMCoreMediator.getSession();
			core.updateTrafficStats();

			TotalTrafficStore ttStore = core.getTotalTrafficStore();
			// Daily totals are recorded before they are read, so today's figures include the stats
			// just updated.
			ttStore.recordDailyTotals();

			long currentDay = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis());
			TrafficCounters today = ttStore.getTotals(currentDay, currentDay + 86400000L);

			if (today == null) {
				return null;
			}

			return today.getMobile();

		} finally {
			Timing.report("NetPerformData", "getDataUsageMobileToday", t, Timing.now());
		}
	}

	/**
	 * Requests the total Wi-Fi data consumption for the current day.
	 *
	 * @return The total consumed Wi-Fi data or null if data isn't available.
	 */
	public Long getDataUsageWifiToday() {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}

			TMCoreMediator core = TMCoreMediator.getInstance();

			// Bails out with null rather than throwing when the core or the session is missing.
			if (TMCoreMediator.getSession() == null || core == null) {
				return null;
			}

			core.updateTrafficStats();

			TotalTrafficStore ttStore = core.getTotalTrafficStore();
			ttStore.recordDailyTotals();

			long currentDay = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis());

			TrafficCounters today = ttStore.getTotals(currentDay, currentDay + 86400000L);

			if (today == null) {
				return null;
			}

			return today.getWifi();

		} finally {
			Timing.report("NetPerformData", "getDataUsageWifiToday", t, Timing.now());
		}
	}

	/**
	 * Initiates a reset of all counters containing usage statistics.
	 */
	public void resetAllCounters() {
		long t = Timing.now();
		try {
			// Resets are skipped entirely when remote disable is on; this does not check
			// isDataAvailable.
			if (NetPerformContext.isDisabledRemotely()) {
				return;
			}
			TMCoreMediator core = TMCoreMediator.getInstance();
			if (core != null) {
				TaskPlanner tp = core.createTaskPlanner();
				tp.resetAll();
			}
		} finally {
			Timing.report("NetPerformData", "resetAllCounters", t, Timing.now());
		}
	}

	/**
	 * Initiates a reset of counters for network information only.
	 */
	public void resetNetworkCounters() {
		long t = Timing.now();
		try {
			if (NetPerformContext.isDisabledRemotely()) {
				return;
			}
			TMCoreMediator core = TMCoreMediator.getInstance();
			if (core != null) {
				// A subset of resetAll limited to network-related counters.
				TaskPlanner tp = core.createTaskPlanner();
				tp.resetAppTraffic();
				tp.resetTotalTraffic();
				tp.resetDataCalls();
				tp.resetVoiceCalls();
				tp.resetNetworkUptime();
				tp.resetSignalLevel();
			}
		} finally {
			Timing.report("NetPerformData", "resetNetworkCounters", t, Timing.now());
		}
	}

	/**
	 * Requests the top ten apps with most mobile usage for the last 30 days.
	 * 
	 * If the request was finished successfully, the map contains up to ten
	 * identifiers (app name or UID label) in descending order of their share of
	 * data traffic in percent.
	 *
	 * Known UIDs are reported with a label: 5 - Tethering Traffic (Wifi),
	 * 6 - System Traffic, 7 - Tethering Traffic (USB), 10 - Tethering Traffic
	 * (Bluetooth), 11 - Tethering Traffic (Unknown).
	 * 
	 * @param listener
	 *            The listener to receive status and data updates.
	 * @return Returns a DataRequest object, which started the request. It can be
	 *         used to cancel an ongoing request. Returns null if data isn't
	 *         available or the usage access isn't granted.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener listener) throws NetPerformException {
		return requestTopTenAppsMobile(listener, 30);
	}

	/**
	 * numberOfDays must be between 1 and 40, or fetchTopTenApps throws.
	 */
	public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener listener, final int numberOfDays) throws NetPerformException {
		long t = Timing.now();
		try {
			return fetchTopTenApps(listener, NetworkScope.MOBILE, numberOfDays);
		} finally {
			Timing.report("NetPerformData", "requestTopTenAppsMobile", t, Timing.now());
		}
	}

	/**
	 * Requests the top ten apps with most Wi-Fi usage for the last 30 days.
	 * 
	 * If the request was finished successfully, the map contains up to ten
	 * identifiers (app name or UID label) in descending order of their share of
	 * data traffic in percent.
	 *
	 * Known UIDs are reported with a label: 5 - Tethering Traffic (Wifi),
	 * 6 - System Traffic, 7 - Tethering Traffic (USB), 10 - Tethering Traffic
	 * (Bluetooth), 11 - Tethering Traffic (Unknown).
	 * 
	 * @param listener
	 *            The listener to receive status and data updates.
	 * @return Returns a DataRequest object, which started the request. It can be
	 *         used to cancel an ongoing request. Returns null if data isn't
	 *         available or the usage access isn't granted.
	 * @throws NetPerformException
	 *             If the listener is invalid.
	 */
	public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener listener) throws NetPerformException {
		return requestTopTenAppsWifi(listener, 30);
	}

	public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener listener, final int numberOfDays) throws NetPerformException {
		long t = Timing.now();
		try {
			return fetchTopTenApps(listener, NetworkScope.WIFI, numberOfDays);
		} finally {
			Timing.report("NetPerformData", "requestTopTenAppsWifi", t, Timing.now());
		}
	}

	private DataRequest fetchTopTenApps(final TopTenAppsRequestListener listener, final NetworkScope scope, final int numberOfDays)
			throws NetPerformException {
		// The availability check runs before validation, so an invalid listener gets null, not an
		// exception, while data is off.
		if (!isDataAvailable()) {
			return null;
		}
		Preconditions.requireNotNull(listener, "listener");
		Preconditions.requireInRange(numberOfDays, 1, 40, "numberOfDays");

		final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

		long to = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
		// The window ends at today's end; e.g. 30 days covers the past 30 days back from tonight.
		long from = to - (numberOfDays * MILLIS_PER_DAY);

		TrafficHistoryLoader.HistoryListener loaderListener = new TrafficHistoryLoader.HistoryListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(List<UidStats> usages) {
				LinkedHashMap<String, Double> map = new LinkedHashMap<String, Double>();
				long total = 0L;
				if (usages != null && !usages.isEmpty()) {
					TopTenAppsHelper.UsageComparator comparator = new TopTenAppsHelper.UsageComparator(scope);
					PriorityQueue<UidStats> result = new PriorityQueue<UidStats>(usages.size(), comparator);
					for (UidStats appData : usages) {
						// the entry with UID 1 carries the total usage
						if (appData.getUid() == 1) {
							total = (scope == NetworkScope.MOBILE) ? appData.getMobileTotal()
									: (scope == NetworkScope.WIFI) ? appData.getWifiTotal() : appData.getMobileTotal() + appData.getWifiTotal();
						} else {
							result.add(appData);
						}
					}
					map = TopTenAppsHelper.buildTopTenMap(result, total, scope);
				}
				listener.onRequestFinished(map);
			}
		};
		
		// Permission failures go to onRequestFailed and the method returns null; only GRANTED
		// starts a request.
		NetPerformContext.Permissions.UsageAccessState state = NetPerformContext.Permissions.getUsageAccessState();
		switch (state) {
		case MISSING_MANIFEST_DECLARATION:
			listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_MANIFEST);
			break;
		case PERMISSION_NOT_GRANTED:
			listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS);
			break;
		case GRANTED:
			return TrafficHistoryLoader.getInstance().requestHistory(loaderListener, from, to);
		default:
			break;
		}
		return null;

	}

	/**
	 * Requests battery usage starting with the most recent day for the days
	 * requested using the listener interface.
	 * 
	 * @param listener
	 *            The listener to receive status and data updates.
	 * @param pastDays
	 *            Number of days to return battery information for (1 to 7).
	 * @return Returns a DataRequest object, which started the request. It can be
	 *         used to cancel an ongoing request. Returns null if data isn't
	 *         available.
	 * @throws NetPerformException
	 *             If the listener or the number of days is invalid.
	 */
	public DataRequest requestBatteryUsage(final BatteryRequestListener listener, final int pastDays) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			Preconditions.requireNotNull(listener, "listener");
			Preconditions.requireInRange(pastDays, 1, 7, "days");
			// Dereferences the provider without a null check, unlike the other request methods.
			return StatisticsProvider.getInstance().loadTraces(pastDays, new StatisticsProvider.TracesCallback() {

				@Override
				public void onTracesLoaded(TreeMap<Long, BatteryRecord> traces) {
					TreeMap<Long, BatteryUsageInfo> daysBatteryUsage = new TreeMap<Long, BatteryUsageInfo>();

					for (Map.Entry<Long, BatteryRecord> entry : traces.entrySet()) {
						BatteryRecord value = entry.getValue();
						daysBatteryUsage.put(entry.getKey(),
								new BatteryUsageInfo().setTimestamp(value.getTimestamp()).setLevel(value.getLevel())
										.setStatus(value.getStatus()).setScale(value.getScale()));
					}
					listener.onRequestFinished(daysBatteryUsage);

				}
			});
		} finally {
			Timing.report("NetPerformData", "requestBatteryUsage", t, Timing.now());
		}
	}
		

	/**
	 * Requests the RAT shares for each day, requested by <code>pastDays</code>.
	 * 
	 * @param listener
	 *            The listener to receive status and data updates.
	 * @param pastDays
	 *            Number of days to return for (1 to 7).
	 * @param technology
	 *            The radio access technology type to request.
	 * @return Returns a DataRequest object, which started the request. It can be
	 *         used to cancel an ongoing request. Returns null if data isn't
	 *         available.
	 * @throws NetPerformException
	 *             If a parameter is invalid.
	 */
	public DataRequest requestRATSharePerDay(final RATShareRequestListener listener, final int pastDays, final RadioAccessTechnology technology)
			throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			Preconditions.requireNotNull(listener, "listener");
			Preconditions.requireInRange(pastDays, 1, 7, "pastDays");
			Preconditions.requireNotNull(technology, "technology");

			TrafficHistoryLoader.DailyTrafficCallback callback = new TrafficHistoryLoader.DailyTrafficCallback() {

				@Override
				public void onDailyTrafficReady(TreeMap<Long, DataUsageCounter> traffic) {
					// traffic is used without a null check; a null map would throw inside the
					// callback.
					listener.onRequestFinished(toRATShares(traffic));
				}
			};
			return TrafficHistoryLoader.getInstance().requestDailyTraffic(pastDays, technology, callback);
		} finally {
			Timing.report("NetPerformData", "requestRATSharePerDay", t, Timing.now());
		}
	}

	private static TreeMap<Long, RATShare> toRATShares(final TreeMap<Long, DataUsageCounter> traffic) {

		TreeMap<Long, RATShare> shares = new TreeMap<Long, RATShare>();

		for (Long timestamp : traffic.keySet()) {
			DataUsageCounter day = traffic.get(timestamp);
			shares.put(timestamp, new RATShare(timestamp,day.percent2G(),day.percent3G(),day.percent4G(),day.percentWifi()));
		}
		return shares;
	}

	/**
	 * Requests the average RAT shares over the days requested by
	 * <code>pastDays</code>, based on the values of
	 * {@link #requestRATSharePerDay(RATShareRequestListener, int, RadioAccessTechnology)}.
	 * Only days with data are taken into account.
	 * 
	 * @param listener
	 *            The listener to receive status and data updates.
	 * @param pastDays
	 *            Number of days to return for (1 to 7).
	 * @param technology
	 *            Selection of radio access technology type to request.
	 * @return Returns a DataRequest object, which started the request. It can be
	 *         used to cancel an ongoing request. Returns null if data isn't
	 *         available.
	 * @throws NetPerformException
	 *             If a parameter is invalid.
	 */
	public DataRequest requestRATShareAverages(final RATShareAverageRequestListener listener, final int pastDays,
			final RadioAccessTechnology technology) throws NetPerformException {
		long t = Timing.now();
		try {
			if (!isDataAvailable()) {
				return null;
			}
			Preconditions.requireNotNull(listener, "listener");
			Preconditions.requireInRange(pastDays, 1, 7, "pastDays");
			Preconditions.requireNotNull(technology, "technology");

			TrafficHistoryLoader.DailyTrafficCallback callback = new TrafficHistoryLoader.DailyTrafficCallback() {
				@Override
				public void onDailyTrafficReady(TreeMap<Long, DataUsageCounter> traffic) {
					RATShare share = averageRATShare(traffic);
					listener.onRequestFinished(share);
				}
			};
			return TrafficHistoryLoader.getInstance().requestDailyTraffic(pastDays, technology, callback);
		} finally {
			Timing.report("NetPerformData", "requestRATShareAverages", t, Timing.now());
		}
	}

	private RATShare averageRATShare(final TreeMap<Long, DataUsageCounter> traffic) {

		TreeMap<Long, RATShare> shares = toRATShares(traffic);

		RunningAverage avg2G = new RunningAverage();
		RunningAverage avg3G = new RunningAverage();
		RunningAverage avg4G = new RunningAverage();
		RunningAverage avgWifi = new RunningAverage();

		// firstKey throws on an empty map, so at least one day of traffic is required.
		long timeStamp = DateUtil.startOfDay(traffic.firstKey());
		
		// Days with no traffic are skipped so they do not pull the averages toward zero.
		for (RATShare share : shares.values()) {
			if (share.hasData()) {
				avg2G.add(share.getPercentage2G());
				avg3G.add(share.getPercentage3G());
				avg4G.add(share.getPercentage4G());
				avgWifi.add(share.getPercentageWifi());

			}
		}
		return new RATShare(timeStamp, avg2G.average(), avg3G.average(), avg4G.average(), avgWifi.average());
	}

	public enum RadioAccessTechnology {
		MOBILE_ONLY,
		MOBILE_AND_WIFI
	}

	public enum TopTenRequestFailedReason {
		UNKNOWN,
		MISSING_USAGE_STATS_PERMISSIONS_MANIFEST,
		MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS
	}

	private static class TopTenAppsHelper {


		/**
		 * Takes the highest-usage entries from the queue and returns at most ten
		 * identifier-to-percent pairs.
		 */
		static LinkedHashMap<String, Double> buildTopTenMap(PriorityQueue<UidStats> result, long total, NetworkScope scope) {
			final int MAX_COUNT = 10;
			LinkedHashMap<String, Double> map = new LinkedHashMap<String, Double>(MAX_COUNT);

			if (result != null && !result.isEmpty() && total > 0) {
				String appIdentifier = null;

				// take the entries in the queue's priority order, highest usage first
				while (!result.isEmpty()) {
					UidStats mappedUsage = result.poll();
					String appClassName = ServiceRegistry.getPackageInfoProvider().getPackageNameForUid(mappedUsage.getUid());
					if (appClassName != null && appClassName.length() > 0) {
						appIdentifier = resolveAppLabel(appClassName);
					} else {
						appIdentifier = resolveAppLabel(String.valueOf(mappedUsage.getUid()));
					}
					// If a summary is found, its package name replaces the label as the key; equal
					// keys overwrite earlier entries. An unknown package gives an empty summary.
					ApplicationSummary appInfo = ServiceRegistry.getPackageInfoProvider().getApplicationInfo(appIdentifier, 0);
					if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName)) {
						appIdentifier = String.valueOf(appInfo.packageName);
					}
					
					double value = (scope == NetworkScope.MOBILE) ? mappedUsage.getMobileTotal() * 100.0 / total
							: (scope == NetworkScope.WIFI) ? mappedUsage.getWifiTotal() * 100.0 / total
									: ((mappedUsage.getMobileTotal() + mappedUsage.getWifiTotal()) * 100.0) / total;
					map.put(appIdentifier, value);
					// Stops once ten entries are stored; duplicate keys can leave fewer distinct
					// apps than were polled.
					if (map.size() > MAX_COUNT - 1) {
						break;
					}
				}
			}
			return sortAndNormalize(map);
		}

		private static String resolveAppLabel(String packageClassName) {
			String packageId = "";
			try {
				if (packageClassName != null) {

					// For process names like "pkg:service", only the part before the colon is
					// kept.
					if (packageClassName.contains(":")) {
						packageId = packageClassName.substring(0,
								packageClassName.indexOf(":"));
					} else {
						// map known system UIDs to labels
						switch (Integer.parseInt(packageClassName)) {
						case 5:
							packageId = "Tethering Traffic (Wifi)";
							break;
						case 6:
							packageId = "System Traffic";
							break;
						case 7:
							packageId = "Tethering Traffic (USB)";
							break;
						case 10:
							packageId = "Tethering Traffic (Bluetooth)";
							break;
						case 11:
							packageId = "Tethering Traffic (Unknown)";
							break;
						default:
							packageId = packageClassName;
						}

					}
				}
			} catch (Exception e) {
				packageId = packageClassName;
			}
			return packageId;
		}

		/**
		 * Reorders the Top Ten Apps list entries according to their share in
		 * descending order. If the shares sum up to more than 100, they are
		 * scaled relative to their sum.
		 *
		 * @param usage
		 *            The shares per app identifier.
		 * @return The sorted and normalized shares.
		 */
		private static LinkedHashMap<String, Double> sortAndNormalize(LinkedHashMap<String, Double> usage) {

			List<Map.Entry<String, Double>> entriesList = new ArrayList<Map.Entry<String, Double>>(usage.entrySet());

			Collections.sort(entriesList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareEntries((Map.Entry) o1, (Map.Entry) o2);
				}

				public int compareEntries(Map.Entry<String, Double> e1, Map.Entry<String, Double> e2) {
					return e2.getValue().compareTo(e1.getValue());
				}
			});
			// Summed into a long, so each share is truncated to a whole number before adding; e.g.
			// 60.7 + 50.6 adds 60 + 50 = 110.
			long totalTopTen = 0L;
			for (Map.Entry<String, Double> entry : entriesList) {
				totalTopTen += entry.getValue();
			}

			LinkedHashMap<String, Double> listEntrySortedAndNormalize = new LinkedHashMap<String, Double>();
			for (Map.Entry<String, Double> entry : entriesList) {
				Double share = entry.getValue();
				// Shares are scaled only when the sum exceeds 100; e.g. 60 and 50 with sum 110
				// become about 54.5 and 45.5.
				if (totalTopTen > 100) {
					share = (share * 100) / totalTopTen;
				}
				listEntrySortedAndNormalize.put(entry.getKey(), share);

			}

			return listEntrySortedAndNormalize;
		}

		/**
		 * Orders by descending usage for the chosen scope; for ALL it uses mobile plus Wi-Fi.
		 */
		static class UsageComparator implements Comparator {

			NetworkScope scope = NetworkScope.ALL;

			UsageComparator(NetworkScope networkScope) {
				this.scope = networkScope;
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareUsage((UidStats) o1, (UidStats) o2);
			}

			public int compareUsage(UidStats usage1, UidStats usage2) {
				long value1 = usage1.getMobileTotal() + usage1.getWifiTotal();
				long value2 = usage2.getMobileTotal() + usage2.getWifiTotal();
				if (scope == NetworkScope.MOBILE) {
					value1 = usage1.getMobileTotal();
					value2 = usage2.getMobileTotal();
				} else if (scope == NetworkScope.WIFI) {
					value1 = usage1.getWifiTotal();
					value2 = usage2.getWifiTotal();
				}

				if (value1 > value2) {
					return -1;
				}
				if (value1 < value2) {
					return 1;
				}
				return 0;
			}
		}
	}
}
