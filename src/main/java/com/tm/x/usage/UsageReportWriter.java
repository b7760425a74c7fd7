/*
 * Turns DataUsageTracker's two bucket lists into an AppUsage JSON object. It holds a mobile query
 * (type 0, with the subscription id) and a Wi-Fi query (type 1), each with its window and one app
 * entry per uid. toJson reads what setMobile and setWifi stored, so both are called first, as
 * appendReport does. Names and packages come from the installed-package list, plus three fixed
 * total entries.
 */
package com.tm.x.usage;

import android.annotation.SuppressLint;

import com.tm.common.Logger;
import com.tm.common.TrafficTypes;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonObject;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
class UsageReportWriter {
	
	private static class AppInfo {
	
		int uid;
		String name;
		String packageName;
		
		AppInfo(int uid, String name, String appName) {
			this.uid = uid;
			this.name = name;
			this.packageName = appName;
		}
		
		private static AppInfo fromRecord(PackageSummary summary) {
			return new AppInfo(
					summary.uid, 
					resolveAppName(summary), 
					summary.packageName);
		}	
	}
	
	/**
	 * Returns an empty string for a null summary, or after logging when the lookup throws. Uids of
	 * known traffic types use the type description instead of the package label.
	 */
	private static String resolveAppName(PackageSummary summary) {
		
		String appName = "";
		
		if (summary==null) {
			return appName;
		}
		
		try {
			if (TrafficTypes.isKnownType(summary.uid)) {
				appName = TrafficTypes.getTypeDescription(summary.uid);

			} else {
				appName = ServiceRegistry.getPackageInfoProvider()
						.getApplicationInfo(summary.packageName, 128).label;
			}
		}
		
		catch (Exception e) {
			Logger.logError("AppDataWriter", e);
		}

		return appName;
	}
		
	/**
	 * Keeps only installed packages whose uid occurs in the buckets. When several packages share a
	 * uid, the last one in the list wins.
	 */
	private Map<Integer, AppInfo> loadAppInfo(Set<Integer> uids) {	
		
		Map<Integer, AppInfo> m = new HashMap<>();		
		List<PackageSummary> summaries = TMCoreMediator.getInstance().getInstalledPackages();
		
		for (PackageSummary p: summaries) {
			int uid = p.uid;
			
			if (uids.contains(uid)) {
				m.put(uid, AppInfo.fromRecord(p));
			}
		}
		
		return m;
	}
	
	private long mobileStart;
	private long mobileEnd;
	private String subscriptionId;
	private List<DataUsageReader.UsageBucket> mobileBuckets;
	
	private long wifiStart;
	private long wifiEnd;
	private List<DataUsageReader.UsageBucket> wifiBuckets;
	
	UsageReportWriter setMobile(
			final long startTs, 
			final long endTs,
			final String subscriptionId,
			final List<DataUsageReader.UsageBucket> buckets) {
		
		this.mobileStart = startTs;
		this.mobileEnd = endTs;
		this.subscriptionId = subscriptionId;
		this.mobileBuckets = buckets;		
		return this;
	}
	
	UsageReportWriter setWifi(
			final long startTs, 
			final long endTs,
			final List<DataUsageReader.UsageBucket> buckets) {
		
		this.wifiStart = startTs;
		this.wifiEnd = endTs;
		this.wifiBuckets = buckets;		
		return this;
	}
	
	JsonObject toJson() {		
		return new JsonObject().putObject("AppUsage", new JsonObject()
				.putLong("version", 1)
				.putObject("queries", new JsonObject()
					.putObject("query", mobileQuery(mobileStart, mobileEnd, subscriptionId, mobileBuckets))
					.putObject("query", wifiQuery(wifiStart, wifiEnd, wifiBuckets))));
	}
	
	private JsonObject wifiQuery(
			final long startTs, 
			final long endTs,
			final List<DataUsageReader.UsageBucket> buckets) {
		
		return new JsonObject()
			.putLong("type", 1L)
			.putTimestamp("startTs", startTs)
			.putTimestamp("endTs", endTs)
			.putObject("apps", appsJson(buckets));
	}
	
	private JsonObject mobileQuery(
			final long startTs, 
			final long endTs,
			final String sub,
			final List<DataUsageReader.UsageBucket> buckets) {
		
		return new JsonObject()
			.putLong("type", 0L)
			.put("subscriptionId", sub)
			.putTimestamp("startTs", startTs)
			.putTimestamp("endTs", endTs)
			.putObject("apps", appsJson(buckets));
	}
	
	/**
	 * Entries come from appInfo's keys, not from the grouped buckets. Buckets of a uid with no
	 * installed package are left out, and the three total entries are written even when m has no
	 * buckets for them.
	 */
	private JsonObject appsJson(List<DataUsageReader.UsageBucket> buckets) {
		JsonObject obj = new JsonObject();
		Map<Integer, List<DataUsageReader.UsageBucket>> m = groupByUid(buckets);		
		Map<Integer, AppInfo> appInfo = loadAppInfo(m.keySet());
		addTotalEntries(appInfo);
			
		for (Integer uid: appInfo.keySet()) {
			obj.putObject("app", appEntry(appInfo.get(uid), m.get(uid)));
		}
		
		return obj;
	}
	
	/**
	 * Runs after the package lookup, so these entries replace any package entry with uid 1, -4 or
	 * -5.
	 */
	private void addTotalEntries(Map<Integer, AppInfo> appInfo) {
		// uid 1 carries the total traffic
		AppInfo total = new AppInfo(1, 
				"Total Traffic", "Total Traffic");
		
		appInfo.put(total.uid, total);
		
		total = new AppInfo(-4, 
				TrafficTypes.getTypeDescription(-4),
				TrafficTypes.getTypeName(null, -4));
		
		appInfo.put(total.uid, total);
		
		total = new AppInfo(-5, 
				TrafficTypes.getTypeDescription(-5), 
				TrafficTypes.getTypeName(null, -5));
		
		appInfo.put(total.uid, total);
	}
	
	private JsonObject appEntry(
			final AppInfo app, final List<DataUsageReader.UsageBucket> buckets) {
		
		return new JsonObject()
			.putLong("uid", app.uid)
			.put("name", app.name)
			.put("package", app.packageName)
			.putList("buckets", buckets);
	}
	
	/**
	 * Each list keeps its buckets in input order.
	 */
	static HashMap<Integer, List<DataUsageReader.UsageBucket>> groupByUid(
			List<DataUsageReader.UsageBucket> buckets) {
		
		HashMap<Integer, List<DataUsageReader.UsageBucket>> m = new HashMap<>();
		
		for (DataUsageReader.UsageBucket b: buckets) {
			
			if (!m.containsKey(b.getUid())) {
				m.put(b.getUid(), new ArrayList<DataUsageReader.UsageBucket>());
			}
			
			m.get(b.getUid()).add(b);
		}
		
		return m;
	}
}
