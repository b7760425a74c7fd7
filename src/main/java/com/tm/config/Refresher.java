/*
 * Compares the stored app version code with the current one to classify the start as a new
 * install, a downgrade, an update or no change. On an install or an update it writes flags to
 * preferences and notifies the EventDispatcher change listeners. Downgrade detection compares the
 * stored and current SDK version codes instead of the app codes. refresh drives this flow, while
 * describeVersionChange and storeCurrentVersion read and write the stored SDK version.
 */
package com.tm.config;

import com.tm.prefs.AppPrefs;

public class Refresher
{

	/**
	 * The checks run in a fixed order. A stored app code of 0 therefore always reports
	 * NEW_INSTALLED, even when the SDK version has also gone down.
	 */
	public static VersionState detectChange()
	{
		if (isNewInstall())
		{
			return VersionState.NEW_INSTALLED;
		}
		else if (isDowngrade())
		{
			return VersionState.DOWNGRADED;
		}
		else if (isUpdated())
		{
			return VersionState.UPDATED;
		}
		return VersionState.NO_CHANGE;
	}

	/**
	 * Enum to describe version status
	 *
	 */
	public enum VersionState
	{
		NEW_INSTALLED, UPDATED, DOWNGRADED, NO_CHANGE
	}

	public static void refresh()
	{
		int vCodePref = TMCoreMediator.getStoredAppVersionCode();
		int newVCode = TMCoreMediator.getSettings().getAppVcode();
		EventDispatcher listener = TMCoreMediator.getEventQueue();
		// refresh acts only on NEW_INSTALLED and UPDATED. DOWNGRADED and NO_CHANGE touch no
		// preferences and notify nobody.
		VersionState state = detectChange();
		if (state == VersionState.NEW_INSTALLED)
		{
			onInstalled(newVCode, listener);
		}
		else if (state == VersionState.UPDATED)
		{
			onUpdated(vCodePref, newVCode, listener);
		}
	}

	/**
	 * Checks if is downgrade.
	 *
	 * @return true, if is downgrade
	 */
	private static boolean isDowngrade()
	{
		int configuredVersion = AppPrefs.getLastCorelibVersionCode();
		int version = TMCoreMediator.getSettings().getVersionCode();
		// Codes below 100 or above 100000 count as unknown and never as a downgrade. Example:
		// stored 20500 and current 20400 is a downgrade, while a stored 50 is not.
		if (configuredVersion < 100 || version < 100)
		{
			return false;
		}
		else if (configuredVersion > 100000 || version > 100000)
		{
			return false;
		}
		return version < configuredVersion;
	}

	/**
	 * describe previous and current SDK version
	 *
	 */
	static String describeVersionChange()
	{
		int vc = AppPrefs.getLastCorelibVersionCode();
		String vs = AppPrefs.getLastCorelibVersion();
		int versionCode = TMCoreMediator.getSettings().getVersionCode();
		return "previous SDK: v" + vs + " (vc=" + vc + "), "
				+ "new SDK: v" + TMCoreMediator.getSettings().getVersionName() + " (vc=" + versionCode
				+ ")";
	}

	/**
	 * store current SDK version
	 *
	 */
	static void storeCurrentVersion()
	{
		int vc = AppPrefs.getLastCorelibVersionCode();
		int versionCode = TMCoreMediator.getSettings().getVersionCode();
		// Writes only when the code differs, so repeated calls with the same SDK leave the stored
		// name as it is.
		if (vc != versionCode)
		{
			AppPrefs.setLastCorelibVersion(versionCode,
					TMCoreMediator.getSettings().getVersionName());
		}
	}

	private static boolean isUpdated()
	{
		int vCodePref = TMCoreMediator.getStoredAppVersionCode();
		int version = TMCoreMediator.getSettings().getAppVcode();
		// A stored 0 is handled as a new install, and a current code of 0 or less is ignored, so
		// neither counts as an update. Example: stored 41 and current 42 give true.
		return vCodePref != 0 && vCodePref != version && version > 0;
	}

	private static boolean isNewInstall()
	{
		int vCodePref = TMCoreMediator.getStoredAppVersionCode();
		return vCodePref != 0 ? false : true;
	}

	/**
	 * notify on update
	 *
	 * @param oldVersion
	 * @param newVersion
	 * @param listener
	 */
	private static void onUpdated(int oldVersion, int newVersion,
			EventDispatcher listener)
	{
		// Sets the update flag and clears the new-install flag before notifying. The stored app
		// version code is not changed here.
		AppPrefs.setTmUpdate(true);
		AppPrefs.setTmNew(false);
		if (listener != null)
		{
			listener.notifyUpdated(oldVersion, newVersion);
		}
	}

	/**
	 * notify on install
	 *
	 * @param version
	 * @param listener
	 */
	private static void onInstalled(int version, EventDispatcher listener)
	{
		AppPrefs.setTmUpdate(false);
		AppPrefs.setTmNew(true);
		/* Store the application vcode to the Shared Prefs */
		AppPrefs.setLastVersionCode(version);
		TMCoreMediator.setStoredAppVersionCode(version);
		if (listener != null)
		{
			listener.notifyInstalled(version);
		}
	}

}
