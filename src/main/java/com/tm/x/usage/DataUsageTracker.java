/*
 * Builds the per-app data usage report. It queries the usage store for mobile and Wi-Fi over
 * windows that start where the previous query ended, merges the results with buckets the recorder
 * saved last time, and can add hourly total-traffic buckets from the TrafficTrace backend.
 * Timestamps persists the three window boundaries. appendReport runs both collection paths and
 * hands the lists to UsageReportWriter, getAppStats sums per-uid totals for any range, and most
 * other UsageTracker calls pass straight to the backend.
 */
package com.tm.x.usage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.tm.common.DataHelper;
import com.tm.config.TMCoreMediator;
import com.tm.config2.FeatureFlags;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.trace.TrafficCounters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Track per app data usage using Android Nougat API
 */
@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("UseSparseArrays")
public class DataUsageTracker implements UsageTracker { 	
		

	/**
	 * Keeps the mobile and Wi-Fi query starts and the last report time in memory, mirrored in
	 * AppPrefs. Each setter writes the preference before the field, so a new instance resumes from
	 * the stored values.
	 */
	private class Timestamps {
		private long mobileStart;
		private long wifiStart;
		private long lastFlush;

		Timestamps() {
			loadTimestamps();
		}

		private void loadTimestamps() {			
			long now = SystemInfo.getCurrentTimeMillis();
			mobileStart = AppPrefs.getAppUsageMobileQueryTimestamp(now);
			wifiStart = AppPrefs.getAppUsageWifiQueryTimestamp(now);
			lastFlush = AppPrefs.getAppUsageQueryTimestamp(now);
		}
		
		long getMobileStart() {
			return mobileStart;
		}
		
		void setMobileStart(long t) {
			AppPrefs.setAppUsageMobileQueryTimestamp(t);
			mobileStart = t;
		}	
		
		long getWifiStart() {
			return wifiStart;
		}
		
		void setWifiStart(long t) {
			AppPrefs.setAppUsageWifiQueryTimestamp(t);
			wifiStart = t;
		}
		
		long getLastFlush() {
			return lastFlush;
		}
		
		void setLastFlush(long t) {
			AppPrefs.setAppUsageQueryTimestamp(t);
			lastFlush = t;
		}
	}	
	
	private final Context context;
	private final DataUsageReader store;
	private TrafficTrace backend;
	private final DataHelper recorder;
	private final Timestamps timestamps;
	
	/**
	 * All four switches stay false unless loadSettings finds a configuration. The first two gate
	 * the per-app queries and the last two gate the hourly total buckets.
	 */
	private boolean mobileEnabled;
	private boolean wifiEnabled;
	private boolean mobileTotalEnabled;
	private boolean wifiTotalEnabled;

	/**
	 * Settings must load before the backend is configured, because the total-traffic switches
	 * below read mobileTotalEnabled and wifiTotalEnabled.
	 */
	DataUsageTracker(
			final Context context, 
			final TrafficTrace backend, 
			final DataHelper recorder) {
		
		this.timestamps = new Timestamps();
		this.store = new DataUsageReader();
		this.mobileEnabled = false;
		this.wifiEnabled = false;
		this.mobileTotalEnabled = false;
		this.wifiTotalEnabled = false;
		
		this.context = context;
		this.backend = backend;
		this.recorder = recorder;
				
		loadSettings();
		
		// Per-app tracking on the backend is off whatever the settings say, because per-app
		// numbers come from store. The backend only supplies total traffic, and only when that
		// switch is enabled.
		backend.setTrackMobile(false);
		backend.setTrackWifi(false);
		backend.setTrackTotalMobile(mobileTotalEnabled);
		backend.setTrackTotalWifi(wifiTotalEnabled);
		backend.unregisterListener();		
	}
	
	public DataUsageTracker(
			final Context context, final DataHelper recorder) {
		this(context, new TrafficTrace(), recorder);
	}
	
	private void loadSettings() {
		FeatureFlags config = TMCoreMediator.getConfiguration();
		
		// With no configuration the four switches keep the false values set in the constructor, so
		// reports carry empty bucket lists.
		if (config != null) {
			mobileEnabled = config.isDataAppsMobile();
			wifiEnabled = config.isDataAppsWifi();
			mobileTotalEnabled = config.isDataTotalMobile();
			wifiTotalEnabled = config.isDataTotalWifi();
		}
	}
	
	@Override	
	public TrafficCounters getUsageForDay(Calendar day) {
		return backend.getUsageForDay(day);
	}

	@Override			
	public synchronized void appendReport(StringBuilder data) {	
			
		// Synchronized because it reads and rewrites the persisted window starts. The last flush
		// time is updated only after both lists are built, since the merge steps use the previous
		// flush as the end of the range combined with saved buckets.
		long now = SystemInfo.getCurrentTimeMillis();
		long mobileStart = timestamps.getMobileStart();
		long wifiStart = timestamps.getWifiStart();
		String sub = ServiceRegistry.getDataSim().getSubscriberId();
		
		List<DataUsageReader.UsageBucket> mobileBuckets = collectMobileBuckets(mobileStart, now, sub);
		List<DataUsageReader.UsageBucket> wifiBuckets = collectWifiBuckets(wifiStart, now);

		UsageReportWriter writer;		
		writer = new UsageReportWriter()
			.setMobile(mobileStart, now, sub, mobileBuckets)
			.setWifi(wifiStart, now, wifiBuckets);
		
		data.append(writer.toJson().toString());
		timestamps.setLastFlush(now);
	}	
	
	private List<DataUsageReader.UsageBucket> collectMobileBuckets(
			long mobileStart, long now, String sub) {
		
		List<DataUsageReader.UsageBucket> mobileBuckets;
		
		// The window runs from the stored start to now. The next start becomes the latest bucket
		// end, or the current time when the query returns nothing. Example: buckets ending at
		// 10:00 and 11:00 store 11:00, so the next report queries from 11:00.
		if (mobileEnabled) {
			mobileBuckets = store.listUsageBySubscriber(mobileStart, now, sub);
			long nextTimestamp = latestBucketEnd(mobileBuckets, SystemInfo.getCurrentTimeMillis());
			
			timestamps.setMobileStart(nextTimestamp);
			// Combines the fresh query with the buckets saved at the previous report, over the
			// range from the old start to the previous flush.
			mobileBuckets = TrafficRecordMerger.mergeRecords(
					mobileBuckets, recorder.loadAppDataBuckets(DataHelper.BearerType.MOBILE), 
					mobileStart, timestamps.getLastFlush());		
			
			// The merged query from the new start to now is appended to the list and also saved.
			// It replaces the recorder's mobile buckets so the next report can merge against them.
			List<DataUsageReader.UsageBucket> moreBuckets = 
					store.listMobileUsageMerged(nextTimestamp, now, sub);
			mobileBuckets.addAll(moreBuckets);
			recorder.replaceAppDataBuckets(moreBuckets, DataHelper.BearerType.MOBILE);
				
		} else {
			mobileBuckets = new ArrayList<>();
		}
		
		// Total buckets use the old start, not nextTimestamp, so they cover this report's whole
		// window.
		if (mobileTotalEnabled) {
			// type 0 selects mobile records
			addForegroundBuckets(
					mobileStart, now, 0, mobileBuckets);
		}
		
		return mobileBuckets;
	}
	
	private List<DataUsageReader.UsageBucket> collectWifiBuckets(
			long wifiStart, long now) {
		
		List<DataUsageReader.UsageBucket> wifiBuckets;
		
		// Follows the same sequence as the mobile path, using the Wi-Fi queries and the Wi-Fi
		// bearer in the recorder.
		if (wifiEnabled) {
			wifiBuckets = store.listWifiUsageDetails(wifiStart, now);						
			long nextTimestamp = latestBucketEnd(wifiBuckets, SystemInfo.getCurrentTimeMillis());
			timestamps.setWifiStart(nextTimestamp);
			wifiBuckets = TrafficRecordMerger.mergeRecords(
					wifiBuckets, recorder.loadAppDataBuckets(DataHelper.BearerType.WIFI), 
					wifiStart, timestamps.getLastFlush());			
			
			List<DataUsageReader.UsageBucket> moreBuckets = 
					store.listWifiUsageMerged(nextTimestamp, now);								
			wifiBuckets.addAll(moreBuckets);
			recorder.replaceAppDataBuckets(moreBuckets, DataHelper.BearerType.WIFI);
			
		} else {
			wifiBuckets = new ArrayList<>();
		}
		
		if (wifiTotalEnabled) {
			// type 1 selects non-mobile records
			addForegroundBuckets(
					wifiStart, now, 1, wifiBuckets);
		}
		
		return wifiBuckets;
	}
			
	void addForegroundBuckets(
			final long start, 
			final long end, 
			final int type, 
			final List<DataUsageReader.UsageBucket> buckets) {

		// The backend splits its samples before the uid 1 entry is read. Its buckets are copied,
		// so the removals below leave the backend's own list untouched.
		backend.splitSamples();		
		// uid 1 carries the total traffic
		int foregroundUid = 1;
		UidTraffic t = backend.getEntryMap().get(foregroundUid);
		List<UsageBucket> bucketList = new ArrayList<>(t.getBuckets());
		
		// The hour loop runs from the start's hour up to the hour after end. Example: start 09:20
		// and end 11:05 give finalTime 12:00 and slots 09:00, 10:00 and 11:00.
		Calendar currentTime = GregorianCalendar.getInstance();
		currentTime.setTimeInMillis(start);
		truncateToHour(currentTime);		
		
		Calendar finalTime = GregorianCalendar.getInstance();
		finalTime.setTimeInMillis(end);
		finalTime.add(Calendar.HOUR_OF_DAY, 1);
		truncateToHour(finalTime);
				
		while(currentTime.getTimeInMillis() < finalTime.getTimeInMillis()) {
			
			long bucketStart = currentTime.getTimeInMillis();
			// one hour
			long bucketEnd = bucketStart + 3600000L;
			
			Iterator<UsageBucket> it = bucketList.iterator();
			
			while(it.hasNext()) {
				
				UsageBucket b = it.next();
				
				if (matchesRecord(b, type, bucketStart, bucketEnd)) {
					
					DataUsageReader.UsageBucket bi = new DataUsageReader.DisplayUsageBucket(
							foregroundUid, bucketStart, bucketEnd, 
							b.getRxBytes(), b.getTxBytes(), b.isWifi());
					
					buckets.add(bi);
					// Removing a matched sample places it in one slot only. A sample starting
					// exactly at 10:00 matches both the 09:00 and 10:00 slots, because the end
					// test is inclusive, and it goes to 09:00.
					it.remove();
				}
			}
			
			currentTime.add(Calendar.HOUR_OF_DAY, 1);
		}
	}
	
	private static void truncateToHour(Calendar c) {		
		c.set(Calendar.MINUTE, 0);	
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
		
	/**
	 * Both slot ends are inclusive and the sample must have its roaming flag set. Type 0 takes
	 * mobile samples and type 1 takes non-mobile ones; any other type matches nothing.
	 */
	private boolean matchesRecord(
			final UsageBucket b, 
			final int type, 
			final long bucketStart, 
			final long bucketEnd) {
		
		return b.startTime >= bucketStart &&
				b.startTime <= bucketEnd &&
				b.isRoaming() && (
				(type == 0 && b.mobile) ||
				(type == 1 && !b.mobile));	
	}
		
	/**
	 * Returns the largest end time in the list, or def when the list is empty or no end exceeds
	 * -1.
	 */
	long latestBucketEnd(List<DataUsageReader.UsageBucket> buckets, long def) {
		long latest = -1;
		
		for (DataUsageReader.UsageBucket bucket: buckets) {
			if (bucket.getEndTs() > latest) {
				latest = bucket.getEndTs();
			}
		}
		
		if (latest != -1) {
			return latest;
		}
		
		return def;
	}
	
	/**
	 * Queries mobile usage for the data SIM's subscriber and Wi-Fi usage over the same range, then
	 * sums them per uid.
	 */
	public List<UidStats> getAppStats(long from, long to) {
		
		List<UidStats> stats;
		List<DataUsageReader.UsageBucket> wifiBuckets;
		List<DataUsageReader.UsageBucket> mobileBuckets;		
		String sub = ServiceRegistry.getDataSim().getSubscriberId();
		
		mobileBuckets = store.listMobileUsage(from, to, sub);
		wifiBuckets = store.listWifiUsage(from, to);		
		stats = mergeStats(mobileBuckets, wifiBuckets);		
		return stats;
	}
	
	private List<UidStats> mergeStats(
			List<DataUsageReader.UsageBucket> mobile, List<DataUsageReader.UsageBucket> wifi) {
		
		// Mobile buckets seed one UidStats per uid. Wi-Fi buckets add into the matching entry, or
		// create one for a uid with no mobile traffic.
		Map<Integer, UidStats> m = new HashMap<>((int)(mobile.size() * 1.2));
		
		for (DataUsageReader.UsageBucket bucket: mobile) {
			UidStats s = new UidStats(bucket.getUid(), false, false);
			s.addMobileRx(bucket.getRxBytes());
			s.addMobileTx(bucket.getTxBytes());
			m.put(s.getUid(), s);
		}
		
		for (DataUsageReader.UsageBucket bucket: wifi) {
			UidStats s = m.get(bucket.getUid());
			
			if (s == null) {
				s = new UidStats(bucket.getUid(), false, false);
				m.put(s.getUid(), s);
			}
			
			s.addWifiRx(bucket.getRxBytes());
			s.addWifiTx(bucket.getTxBytes());
		}
		
		return new ArrayList<>(m.values());
	}

	/**
	 * These calls, like getUsageForDay, go straight to the backend; only appendReport and
	 * getAppStats read from store.
	 */
	@Override
	public void flush() {
		backend.flush();
	}

	@Override
	public void setAppFilter(ArrayList<Integer> uids, long taskId, boolean nosystem) {
		backend.setAppFilter(uids, taskId, nosystem);
	}

	@Override
	public void setNetworkInfo(DataHelper meter) {
		backend.setNetworkInfo(meter);
	}
	
	@Override
	public void start() {
		backend.start();
	}
	
	@Override
	public void setFlag(int flagKey, boolean flagValue) {
		backend.setFlag(flagKey, flagValue);
	}	
	
	@Override
	public void setActive(boolean active) {
		backend.setActive(active);
	}

	@Override
	public boolean shouldSerialize() {
		return backend.shouldSerialize();
	}

	@Override
	public void persist(DataHelper meter) throws Exception {
		backend.persist(meter);
	}

	@Override
	public void finish() {
		backend.finish();
	}

	@Override
	public long getReceivedBytes() {
		return 0;
	}

	@Override
	public long getSentBytes() {
		return 0;
	}
	
	@Override
	public String getTag() {
		return "AppData";
	}
}
