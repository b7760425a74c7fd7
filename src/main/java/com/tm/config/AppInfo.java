/*
 * Builds a snapshot of the running app's label, version code and version name, plus an installer
 * field, from the package info provider, then adds the version code stored in AppPrefs. If the
 * lookup throws, the exception is reported and every string becomes "unknown" with version code 0.
 * Null strings are then replaced with "unknown", so callers never get a null field.
 */
package com.tm.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.device.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.usage.packages.PackageInfos;

/**
 * Application related info
 */
public class AppInfo {
	String	appName		= "";
	int		versionCode;
	String	versionName	= "";
	String	installerName	= "";
	/**
	 * Filled from AppPrefs.getLastVersionCode() whether or not the package lookup succeeded.
	 */
	int		storedVersionCode;

	/**
	 * Fills the application information
	 */
	static AppInfo load(Context context) {
		final AppInfo appInfo = new AppInfo();

		try {
			final PackageInfos.PackageSummary packageSummary = ServiceRegistry.getPackageInfoProvider().getPackageInfo(context.getPackageName(), 0);
			appInfo.versionName = packageSummary.versionName;
			appInfo.versionCode = packageSummary.versionCode;

			final PackageInfos.ApplicationSummary summary = ServiceRegistry.getPackageInfoProvider().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (null != summary) {
				appInfo.appName = summary.label;
			}

			appInfo.installerName = packageSummary.packageName;

		} catch (Exception e) {
			TMCoreMediator.reportException(e);

			appInfo.appName = "unknown";
			appInfo.versionCode = 0;
			appInfo.versionName = "unknown";
			appInfo.installerName = "unknown";
		}

		// The label stays "" when no application summary is found; these checks only catch nulls
		// coming back from the provider.
		if (null == appInfo.appName) {
			appInfo.appName = "unknown";
		}
		if (null == appInfo.versionName) {
			appInfo.versionName = "unknown";
		}
		if (null == appInfo.installerName) {
			appInfo.installerName = "unknown";
		}
		appInfo.storedVersionCode = AppPrefs.getLastVersionCode();

		return appInfo;
	}

	public int getVersionCode() {
		return versionCode;
	}
}
