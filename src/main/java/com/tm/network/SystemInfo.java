/*
 * Static helpers that report device and app state: storage space and paths on the data and
 * external volumes, this process's memory, permission checks, clock readings, app storage sizes
 * and a list of running apps. Running apps come from the activity manager's running app processes
 * or, when processes cannot be listed, from a merge keyed by uid of running services, optional ps
 * output and apps with traffic in the current session. Storage sizes use PackageStats below API 26
 * and StorageStats from 26, both adding the database file size. Many lookups catch exceptions and
 * fall back to -1, null, empty or zeroed results.
 */
package com.tm.network;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.SparseArray;

import com.tm.common.Logger;
import com.tm.common.ProcessInfo;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.ActivityManagerProxy;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.t.platform.UsageStatsProvider;
import com.tm.usage.packages.PackageInfos.ApplicationSummary;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SystemInfo {

	// Read-only mounts count as mounted, so the external space and path methods still report on a
	// read-only volume.
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// Available bytes are available blocks times block size, as a decimal string; for example 1000
	// blocks of 4096 bytes gives "4096000". Returns an empty string when the data directory is
	// missing.
	public static String getInternalAvailableSpace() {
		File f = Environment.getDataDirectory();

		if (f != null && f.exists()) {
			StatFs stat = new StatFs(f.getPath());
			// getBlockSize returns an int that is widened to long here, so the product below is
			// computed in long and does not overflow int.
			long bsize = stat.getBlockSize();
			long availableInBlocks = stat.getAvailableBlocks();
			return Long.toString(availableInBlocks * bsize);
		}

		return "";
	}

	// Free blocks include blocks reserved from normal apps, so this value can be larger than
	// getInternalAvailableSpace.
	public static String getInternalFreeSpace() {
		File f = Environment.getDataDirectory();
		if (f != null && f.exists()) {
			StatFs stat = new StatFs(f.getPath());
			long bsize = stat.getBlockSize();
			long freeBlocks = stat.getFreeBlocks();
			return Long.toString(freeBlocks * bsize);
		}
		return "";
	}

	// Reports total volume capacity as block count times block size.
	public static String getInternalTotalSpace() {
		File f = Environment.getDataDirectory();
		if (f != null && f.exists()) {
			StatFs stat = new StatFs(f.getPath());
			long bsize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			return Long.toString(blockCount * bsize);
		}
		return "";
	}

	// Unlike the internal variants, the external ones return null rather than an empty string when
	// the volume is unmounted or missing, so callers must handle both conventions.
	public static String getExternalAvailableSpace() {
		if (isExternalStorageMounted()) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null && f.exists()) {
				StatFs stat = new StatFs(f.getPath());
				long bsize = stat.getBlockSize();
				long availableInBlocks = stat.getAvailableBlocks();
				return Long.toString(availableInBlocks * bsize);
			}
		}

		return null;
	}

	public static String getExternalFreeSpace() {
		if (isExternalStorageMounted()) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null && f.exists()) {
				StatFs stat = new StatFs(f.getPath());
				long bsize = stat.getBlockSize();
				long freeBlocks = stat.getFreeBlocks();
				return Long.toString(freeBlocks * bsize);
			}
		}
		return null;
	}

	public static String getExternalTotalSpace() {
		if (isExternalStorageMounted()) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null && f.exists()) {
				StatFs stat = new StatFs(f.getPath());
				long bsize = stat.getBlockSize();
				long blockCount = stat.getBlockCount();
				return Long.toString(blockCount * bsize);
			}
		}
		return null;
	}

	// Returns an empty string, not null, when the directory is missing.
	public static String getDataPath() {
		// get internal storage path
		File f = Environment.getDataDirectory();

		if (f != null && f.exists())
			return f.getPath();

		return "";
	}

	// Returns an empty string when unmounted, unlike the external space methods, which return
	// null.
	public static String getExternalPath() {
		// get external storage path
		if (isExternalStorageMounted()) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null && f.exists())
				return f.getPath();
		}

		return "";
	}

	// Scheduling goes through the registry's alarm API, not directly through AlarmManager.
	public static void scheduleAlarm(PendingIntent intent, long delay) {
		ServiceRegistry.getAlarmApi().setDelayedAlarm(intent, delay);
	}

	/**
	 * @return memory usage used by the process
	 */
	public static MemoryUsage getProcessMemory() {
		// Fields start at zero, so a failed lookup returns an all-zero usage.
		MemoryUsage mem = new MemoryUsage();
		try {
			ActivityManagerProxy am = ServiceRegistry.getActivityApi();

			int pid = android.os.Process.myPid();

			// An empty array makes the loop a no-op when no activity API is available.
			Debug.MemoryInfo[] procInfos = new Debug.MemoryInfo[]{};
			if (am != null) {
				// Only one pid is requested, but every returned entry is summed, in KB.
				procInfos = am.getProcessMemoryInfo(new int[]{pid});
			}
			for (Debug.MemoryInfo proc : procInfos) {
				mem.privateDirty += proc.getTotalPrivateDirty();
				mem.sharedDirty += proc.getTotalSharedDirty();
				mem.pss += proc.getTotalPss();
			}
		} catch (Exception e) {
			// Whatever was summed before the exception is still returned.
			TMCoreMediator.reportException(e);
		}
		return mem;
	}

	// Checks whether the package of the mediator's context holds the given permission; it has no
	// exception handling of its own.
	public static boolean hasPermission(String permStr) {
		Context context = TMCoreMediator.getContext();
		PackageManager pm = context.getPackageManager();
		boolean hasPerm = pm.checkPermission(permStr, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		return hasPerm;
	}

	public static ProcessInfo.ProcessSource getProcessInfoType() {
		// The source order mirrors getRunningApps: the running app process info where running
		// processes can be listed, otherwise process stats when enabled, otherwise the
		// signal-traffic source.
		if (TMCoreMediator.getInstance().canListRunningProcesses()) {
			return ProcessInfo.ProcessSource.RUNNING_APP_PROC_INFO;
		}
		if (TMCoreMediator.getSettings().isProc()) {
			return ProcessInfo.ProcessSource.PROCESS_STATS;
		} else {
			return ProcessInfo.ProcessSource.SIG_TRAFFIC;
		}
	}

	public static List<ProcessInfo> getRunningApps() {
		List<ProcessInfo> processInfo = new ArrayList<>();

		// When running processes cannot be listed, the list is built from services, ps and session
		// data. When they can, the running app processes reported by the activity manager are used
		// instead.
		if (!TMCoreMediator.getInstance().canListRunningProcesses()) {
			// collectApps returns its own list, replacing the empty one created above.
			processInfo = collectApps(TMCoreMediator.getSettings().isProc());
		} else {
			final ActivityManagerProxy am = ServiceRegistry.getActivityApi();
			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> rpi = am.getRunningAppProcesses();
				// A null result leaves the list empty.
				if (rpi != null) {
					for (ActivityManager.RunningAppProcessInfo ra : rpi) {
						processInfo.add(new ProcessInfo(ra));
					}
				}
			}
		}
		return processInfo;
	}

	// Sources are merged in order (services, then ps when enablePs is set, then session traffic),
	// keyed by uid. A later source never replaces a uid that is already present. No other source
	// is queried when the installed package list is empty.
	private static List<ProcessInfo> collectApps(boolean enablePs) {
		List<PackageSummary> packageList = TMCoreMediator.getInstance().getInstalledPackages();

		if (packageList.isEmpty())
			return new ArrayList<>();

		List<ProcessInfo> processList = new ArrayList<>();
		HashMap<Integer, ProcessInfo> uidProcess = new HashMap<>();
		// Computed once before merging; it is -1 when the foreground app cannot be determined.
		int currentAppUid = getForegroundUid(packageList);

		// collect processes from running services
		final ActivityManagerProxy am = ServiceRegistry.getActivityApi();
		if (am != null) {
			try {
				// Asks for at most 200 services.
				List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(200);
				for (ActivityManager.RunningServiceInfo srv : serviceInfos) {
					// put overwrites, so when several services share a uid the last one listed is
					// kept.
					uidProcess.put(srv.uid, new ProcessInfo(srv));
				}
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
			}
		}

		if (enablePs) {
			// add processes listed by ps
			List<ProcessInfo> processFromPS = getProcessListFromPs(packageList);
			for (ProcessInfo info : processFromPS) {
				// containsKey keeps the service entry over a ps entry for the same uid.
				if (!uidProcess.containsKey(info.uid)) {
					uidProcess.put(info.uid, info);
				}
			}
		}

		// add apps known to the current session
		TraceMonitor session = TMCoreMediator.getSession();
		if (session != null) {
			SparseArray<PackageSummary> wifiApps = session.getAppsWithTraffic();
			// Each app with traffic becomes a ProcessInfo built from its package name and uid.
			List<ProcessInfo> wifiList = toAppList(wifiApps);
			for (ProcessInfo info : wifiList) {
				if (!uidProcess.containsKey(info.uid)) {
					uidProcess.put(info.uid, info);
				}
			}
		}

		if (!uidProcess.isEmpty()) {
			// HashMap iteration order, so the result is ordered neither by source nor by uid.
			for (Map.Entry<Integer, ProcessInfo> entry : uidProcess.entrySet()) {

				if (entry.getValue().uid == currentAppUid) {
					// 100 matches RunningAppProcessInfo.IMPORTANCE_FOREGROUND, which marks the app
					// found by getForegroundUid.
					entry.getValue().importance = 100;
				}

				processList.add(entry.getValue());

			}
		}

		return processList;
	}

	private static List<ProcessInfo> getProcessListFromPs(List<PackageSummary> packageList) {
		List<ProcessInfo> processList = new ArrayList<>();
		InputStreamReader isr = null;
		try {

			// Output is parsed only after the whole stream is read and the process is awaited; the
			// exit code is ignored.
			Process process = Runtime.getRuntime().exec("ps");
			// The output is read fully before the process is awaited, so ps never blocks on a
			// full pipe buffer.
			StringBuilder read = new StringBuilder(128);
			char[] buffer = new char[1024];

			isr = new InputStreamReader(process.getInputStream());
			int charsRead;
			// read the process output
			while ((charsRead = isr.read(buffer)) != -1) {
				read.append(buffer, 0, charsRead);
			}
			process.waitFor();
			String[] psOutput = read.toString().split("\n");
			// parse each line of the output
			for (String s : psOutput) {
				// Lines are split on whitespace runs; only lines with exactly nine columns are
				// used, taking column 1 as pid and column 8 as name.
				String[] split = s.split("[\\s]+");

				if (split.length == 9) {

					try {
						// A nine-column line whose second column is not an integer, such as a
						// header row, throws here and is skipped.
						int pid = Integer.parseInt(split[1]);
						String name = split[8];

						ProcessInfo pi = new ProcessInfo(pid, name, packageList);
						processList.add(pi);

					} catch (NumberFormatException e) {

						// Ignoring the exception for pids
					}
				}

			}
		} catch (Exception e) {
			// Any other failure returns the entries parsed so far, possibly none.
			Logger.logExceptionFor(SystemInfo.class, e);
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return processList;

	}

	// A null or empty array yields an empty list.
	private static List<ProcessInfo> toAppList(SparseArray<PackageSummary> packages) {
		List<ProcessInfo> appList = new ArrayList<>();
		if (packages != null && packages.size() > 0) {
			int size = packages.size();
			for (int i = 0; i < size; i++) {
				PackageSummary pkg = packages.valueAt(i);
				appList.add(new ProcessInfo(pkg.packageName, pkg.uid));
			}
		}
		return appList;
	}

	// Picks the package with the smallest gap between now and its last use in the past minute. For
	// example, with end at 1,000,000 and last uses at 990,000 and 999,000, the gaps are 10,000 and
	// 1,000, so the second package wins. Its uid is then looked up in packageList. A package
	// absent from the list falls through to -1.
	@TargetApi(Build.VERSION_CODES.M)
	private static int getForegroundUid(List<PackageSummary> packageList) {

		// The usage stats query is only attempted on API 23 or later, with a non-empty package
		// list and usage access granted. Otherwise the result is -1.
		if (ServiceRegistry.getSdkVersion() >= 23 && packageList != null && !packageList.isEmpty() &&
				TMCoreMediator.getPermissionChecker().hasUsageStatsAccess()) {

			long end = getCurrentTimeMillis();
			// Window is 60 * 1000 = 60,000 ms before now.
			long start = end - 60 * 1000;

			UsageStatsProvider usageStatsProvider = ServiceRegistry.getUsageStatsApi();
			if (usageStatsProvider != null) {
				// The yearly interval is queried with a one-minute range, so any package whose
				// bucket overlaps that minute can be returned.
				List<UsageStats> stats = usageStatsProvider.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,
						start,
						end);

				if (stats != null && !stats.isEmpty()) {
					long diff = Long.MAX_VALUE;
					String packageName = "";
					for (UsageStats usageStats : stats) {
						long sinceLastUse = end - usageStats.getLastTimeUsed();
						if (sinceLastUse < diff) {
							diff = sinceLastUse;
							packageName = usageStats.getPackageName();
						}
					}

					if (packageName != null && packageName.length() > 0) {
						for (PackageSummary summary : packageList) {
							if (summary.packageName.equals(packageName)) {
								Logger.logInfo("FaceTime", "detected: " + packageName + " uid:" + summary.uid);
								return summary.uid;
							}
						}
					} else {
						return -1;
					}
				}
			}

		}
		return -1;
	}

	// Returns the uid of the mediator's package, or -1 on a null summary or any exception.
	public static int getAppUid() {
		try {
			PackageInfoProvider pkgApi = ServiceRegistry.getPackageInfoProvider();
			ApplicationSummary appSummary = pkgApi.getApplicationInfo(TMCoreMediator.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appSummary != null) {
				return appSummary.uid;
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return -1;
	}

	// All clock readings go through the registry's time API rather than System or SystemClock
	// directly.
	public static long getCurrentTimeMillis() {
		return ServiceRegistry.getTimeApi().getCurrentTimeMillis();
	}

	public static long getNanoTime() {
		return ServiceRegistry.getTimeApi().getNanoTime();
	}

	public static long getUptimeMillis() {
		return ServiceRegistry.getTimeApi().getUptimeMillis();
	}

	public static long getElapsedRealtime() {
		return ServiceRegistry.getTimeApi().getElapsedRealtime();
	}

	public static Date getCurrentDate() {
		return ServiceRegistry.getTimeApi().getDate();
	}

	/**
	 * Returns app and database sizes
	 * <p>
	 * Below Android 26 requires
	 * <uses-permission android:name="android.permission.GET_PACKAGE_SIZE"/>
	 * </p>
	 */
	@SuppressWarnings("deprecation")
	public static StorageSizes getAppStorageSizes() {
		// Branches on Build.VERSION.SDK_INT, whereas getForegroundUid uses the registry's SDK
		// version.
		if (Build.VERSION.SDK_INT < 26) {
			PackageStats stats = getPackageStatsLegacy();
			if (stats != null) {
				// databaseBytes may be -1 when the database file size could not be read.
				return new StorageSizes(stats.codeSize, stats.dataSize, stats.cacheSize, getDatabaseSize());
			}
		} else {
			StorageStats stats = getStorageStats();
			if (stats != null) {
				return new StorageSizes(stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes(),
						getDatabaseSize());
			}
		}
		// Null when the stats source for this API level returned null.
		return null;
	}

	/**
	 * Returns PackageStats for the current app in Android below 26
	 */
	private static PackageStats getPackageStatsLegacy() {
		// Without GET_PACKAGE_SIZE this returns null. Otherwise it calls getPackageSizeInfo by
		// reflection on the provider's class and waits at most 100 ms for the observer callback.
		// If the callback is late, null is returned.
		try {
			if (hasPermission("android.permission.GET_PACKAGE_SIZE")) {
				final PackageInfoProvider pkgApi = ServiceRegistry.getPackageInfoProvider();
				final CountDownLatch latch = new CountDownLatch(1);
				PackageSummary packageSummary = pkgApi
						.getPackageInfo(TMCoreMediator.getPackageName(), PackageManager.GET_PERMISSIONS);
				// getMethod throws NoSuchMethodException rather than returning null; that case
				// returns null without reporting.
				Method getPackageSizeInfo = pkgApi.getClass()
						.getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});

				if (packageSummary != null && getPackageSizeInfo != null) {
					// A one-element array lets the anonymous callback store its result, since
					// captured locals must be effectively final.
					final PackageStats[] res = new PackageStats[1];
					IPackageStatsObserver.Stub packageObserver = new IPackageStatsObserver.Stub() {
						@Override
						public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) throws RemoteException {
							try {
								res[0] = pStats;
							} catch (Exception e) {
								TMCoreMediator.reportException(e);
							} finally {
								// countDown runs in finally so the waiting thread is released even
								// if storing the result fails.
								latch.countDown();
							}
						}
					};
					getPackageSizeInfo.invoke(pkgApi, packageSummary.packageName, packageObserver);
					// The await result is ignored; a timeout simply leaves res[0] null.
					latch.await(100, TimeUnit.MILLISECONDS);
					return res[0];
				}
			}
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return null;
	}

	/**
	 * Returns the size of the database file
	 */
	private static long getDatabaseSize() {
		// Stays -1 if reading the settings or context throws; File.length gives 0 for a missing
		// file.
		long size = -1;
		try {
			String name = TMCoreMediator.getSettings().getDbName();
			File db = new File(TMCoreMediator.getContext().getDatabasePath(name).getPath());
			size = db.length();
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return size;
	}

	/**
	 * Returns the StorageStats for the current application and user
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static StorageStats getStorageStats() {
		try {
			// Queries the default primary storage volume for this process's uid.
			return ServiceRegistry.getStorageStatsApi().queryStatsForUid(StorageManager.UUID_DEFAULT,
					android.os.Process.myUid());
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
			return null;
		}
	}

	// Byte counts for the app, its data, its cache and its database file; databaseBytes is -1 when
	// its size could not be read.
	public static class StorageSizes {
		public long codeBytes;
		public long dataBytes;
		public long cacheBytes;
		public long databaseBytes;

		public StorageSizes(long codeBytes, long dataBytes, long cacheBytes, long databaseBytes) {
			super();
			this.codeBytes = codeBytes;
			this.dataBytes = dataBytes;
			this.cacheBytes = cacheBytes;
			this.databaseBytes = databaseBytes;
		}
	}

	// Filled by getProcessMemory with totals summed over the returned entries.
	public static class MemoryUsage {
		// sizes are in KB
		public int pss = 0;// Proportional Set Size, its large for larger units of code, memory allocations, or other
		// resources such as graphics
		public int privateDirty = 0;// The pages that you are completely responsible for allocating, and others probably
		// can't
		public int sharedDirty = 0;// This is the pages of RAM which are owned by the application, but can be viewed
		// and accessed by other processes

		public MemoryUsage() {

		}
	}

	// Tests the FLAG_DEBUGGABLE bit of the application flags; returns false on null info or any
	// exception.
	public static boolean isDebuggable(Context ctx) {
		try {
			ApplicationInfo applicationInfo = ctx.getApplicationContext().getApplicationInfo();

			if (applicationInfo != null) {
				return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			}

		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return false;
	}
}
