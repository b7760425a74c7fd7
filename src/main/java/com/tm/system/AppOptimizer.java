/*
 * Looks up a fixed list of package names through the registered PackageInfoProvider and collects
 * those present, with their version codes. refresh rebuilds installedApps from knownApps on every
 * call. appendTo always refreshes first and then writes one indexed block per found app. The
 * OptimizedApp objects in knownApps are reused across refreshes, and refresh records its findings
 * on them.
 */
package com.tm.system;

import android.content.Context;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects which of the known system manager apps are installed
 */
public class AppOptimizer {

	private Context context;

	/**
	 * Two different package names both map to SAMSUNG_SMART_MANAGER, so one device can report two
	 * Samsung entries.
	 */
	private List<OptimizedApp> knownApps = new ArrayList<>();
	private List<OptimizedApp> installedApps = new ArrayList<>();

	public AppOptimizer(Context context) {
		this.context = context;

		knownApps.add(new OptimizedApp("com.samsung.android.sm", AppManagerType.SAMSUNG_SMART_MANAGER));
		knownApps.add(new OptimizedApp("com.samsung.android.lool", AppManagerType.SAMSUNG_SMART_MANAGER));
		knownApps.add(new OptimizedApp("com.huawei.systemmanager", AppManagerType.HUAWEI_SYSTEM_MANAGER));
	}

	public void refresh() {

		// Reset before any lookup, so a missing provider or a thrown exception leaves an empty
		// list and hasInstalledApps returns false.
		installedApps = new ArrayList<>();

		try {

			PackageInfoProvider provider = ServiceRegistry.getPackageInfoProvider();

			if (provider == null) {
				return;
			}

			for (OptimizedApp oApp : knownApps) {

				PackageSummary summary = null;

				// A failure for one package is ignored, so the remaining packages are still
				// checked; that package simply counts as absent.
				try {
					summary = provider.getPackageInfoWithMetaData(oApp.packageName);
				} catch (Exception e) {
					// Ignore exception
				}

				// The returned summary must name the requested package before it counts as
				// installed.
				if (summary != null && summary.packageName.equals(oApp.packageName)) {
					// These fields live on the shared entry in knownApps and are not cleared by a
					// later refresh; only membership in installedApps is rebuilt.
					oApp.installed = true;
					oApp.versionCode = summary.versionCode;

					installedApps.add(oApp);
				}

			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}

	}

	public boolean hasInstalledApps() {
		return installedApps != null && !installedApps.isEmpty();
	}

	public void appendTo(StringBuilder targetBuilder) {
		refresh();

		if (hasInstalledApps()) {
			targetBuilder.append("appOpt{");

			for (int i = 0; i < installedApps.size(); i++) {
				// Example: two found apps give appOpt{i0{pn{..}ty{..}vc{..}}i1{...}}. With none
				// found, nothing at all is appended.
				targetBuilder.append("i").append(i).append("{").append(installedApps.get(i).describe()).append("}");
			}

			targetBuilder.append("}");
		}
	}

	public class OptimizedApp {

		String packageName;

		AppManagerType type;

		int versionCode = -1;

		boolean installed = false;

		OptimizedApp(String packageName, AppManagerType type) {
			this.packageName = packageName;
			this.type = type;
		}

		/**
		 * Produces pn{package}ty{enum name}vc{version code}; the version code shows -1 if it was
		 * never set.
		 */
		public String describe() {
			StringBuilder stringBuilder = new StringBuilder(1024);
			stringBuilder.append("pn{").append(packageName).append("}").append("ty{").append(type.toString()).append("}").append("vc{").append(String.valueOf(versionCode)).append("}");
			return stringBuilder.toString();
		}
	}

	public enum AppManagerType {
		SAMSUNG_SMART_MANAGER, HUAWEI_SYSTEM_MANAGER, UNKNOWN
	}

}
