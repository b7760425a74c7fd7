/*
 * Holds the app's feature switches and location-request mode numbers as static fields with
 * built-in defaults, and lets a JSON object override them. parseFlags checks each known key in
 * turn and replaces only the fields whose keys are present, so absent keys keep their previous
 * values, whether those are defaults or the results of an earlier parse. Switch values are read as
 * integers and turned into booleans by readFlag, where any nonzero number means on. Because every
 * field is static, all instances share one set of values, and a parse through one instance is seen
 * by the accessors of every other.
 */
package com.tm.config2;

import com.tm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags
{
	//inclusion of permissions in the feature flags
	//READ_PHONE_STATE is turned on by default
	private static String	readPhoneStateKey = "flag.permissions.required.read_phone_state";
	private static boolean	readPhoneState	= true;

	private static String	readCallLogKey = "flag.permissions.required.read_call_log";
	private static boolean	readCallLog	= false;

	//flag for logging to the server is turned off by default
	private static String logServerKey = "flag.log.server";
	private static boolean logServer = false;

	/**
	 * The four data-total and data-apps switches start on, while the cleanup switch below them
	 * starts off and needs a nonzero value to turn on.
	 */
	private static String	dataTotalWifiKey = "flag.data.total.wifi";
	private static boolean	dataTotalWifi	= true;

	private static String	dataTotalMobileKey = "flag.data.total.mobile";
	private static boolean	dataTotalMobile	= true;

	private static String	dataAppsWifiKey	= "flag.data.apps.wifi";
	private static boolean	dataAppsWifi	= true;

	private static String	dataAppsMobileKey = "flag.data.apps.mobile";
	private static boolean	dataAppsMobile	= true;

	private static String	dataAppsCleanupKey = "flag.data.apps.cleanup";
	private static boolean	dataAppsCleanup	= false;

	private static String	dataCellKey	= "flag.data.cell";
	private static boolean	dataCell	= true;

	private static String	dataLocationKey	= "flag.data.location";
	private static boolean	dataLocation	= true;

	private static String	appsUsageKey	= "flag.apps.usage";
	private static boolean	appsUsage		= true;

	private static String	appsInstalledKey	= "flag.apps.installed";
	private static boolean	appsInstalled	= true;

	private static String	appsBgtputKey	= "flag.apps.bgtput";
	private static boolean	appsBgtput		= true;

	private static String	conntestWifiKey	= "flag.conntest.wifi";
	private static boolean	conntestWifi	= true;

	private static String	conntestMobileKey	= "flag.conntest.mobile";
	private static boolean	conntestMobile	= true;

	private static String	conntestRoamKey	= "flag.conntest.roam";
	private static boolean	conntestRoam	= false;

	private static String	callsKey	= "flag.calls";
	private static boolean	calls		= true;

	private static String	locationCellKey	= "flag.location.cell";
	private static boolean	locationCell	= true;

	private static String	locationWifiKey	= "flag.location.wifi";
	private static boolean	locationWifi	= true;

	private static String	locationGpsKey	= "flag.location.gps";
	private static boolean	locationGps		= true;

	/**
	 * These mode values are kept as raw integers, and zero means no location request for that
	 * case, which the has*Mode accessors report as false. With the defaults only speedtest starts
	 * with a request (3); the other four start at 0.
	 */
	private static String	speedtestModeKey	= "mode.location.req.speedtest";
	private static int		speedtestMode		= 3;

	private static String	conntestModeKey	= "mode.location.req.conntest";
	private static int		conntestMode	= 0;

	private static String	postcallModeKey	= "mode.location.req.postcall";
	private static int		postcallMode	= 0;

	private static String	incallModeKey	= "mode.location.req.incall";
	private static int		incallMode		= 0;

	private static String	fsLossModeKey	= "mode.location.req.fsloss";
	private static int		fsLossMode		= 0;

	private static String	wifiSsidKey	= "flag.wifi.ssid";
	private static boolean	wifiSsid	= false;

	private static String	wifiSsidStoreKey	= "flag.wifi.ssid.store";
	private static boolean	wifiSsidStore   	= false;

	private static String	smsLogKey	= "flag.sms.log";
	private static boolean	smsLog		= false;

	private static String	displayGeneralKey	= "flag.display.general";
	private static boolean	displayGeneral		= true;

	private static String	feedbackAppKey	= "flag.feedback.app";
	private static boolean	feedbackApp		= true;

	private static String journeyKey = "flag.journey";
	private static boolean journey = true;

	private static String journeyCellularMobilityKey = "flag.journey.cellular.mobility";
	private static boolean journeyCellularMobility = true;

	private static String wifiMobilityKey = "flag.wifi.mobility";
	private static boolean wifiMobility = true;

	private static String extendedCoreKey = "flag.extended.core";
	private static boolean extendedCore = false;

	private static String batteryTraceKey = "flag.batterytrace";
	private static boolean batteryTrace = true;

	private static String ratTraceKey = "flag.rattrace";
	private static boolean ratTrace = true;

	private static String tmsTraceKey = "flag.tmstrace";
	private static boolean tmsTrace = true;

	private static String extDataKey = "flag.ext.data";
	private static boolean extData = false;


	/**
	 * Parses flags from the JSON input
	 *
	 * @param input input JSON containing flag data
	 */
	public void parseFlags(JSONObject input)
	{
		// One try block covers all keys, so the first exception ends the parse: fields assigned
		// before it keep their new values, fields after it keep their old ones, and the exception
		// is only logged.
		try
		{
			// A null or empty object returns at once, so every flag keeps its current value.
			if (input == null || !(input.length() > 0))
				return;

			// Each has check keeps an absent key from touching its field, so an object such as
			// {"flag.calls": 0} turns calls off and leaves every other field as it was.
			if (input.has(readPhoneStateKey))
				readPhoneState = readFlag(input, readPhoneStateKey);

			if (input.has(readCallLogKey))
				readCallLog = readFlag(input, readCallLogKey);

			if (input.has(logServerKey))
				logServer = readFlag(input, logServerKey);

			if (input.has(dataTotalWifiKey))
				dataTotalWifi = readFlag(input, dataTotalWifiKey);

			if (input.has(dataTotalMobileKey))
				dataTotalMobile = readFlag(input, dataTotalMobileKey);

			if (input.has(dataAppsWifiKey))
				dataAppsWifi = readFlag(input, dataAppsWifiKey);

			if (input.has(dataAppsMobileKey))
				dataAppsMobile = readFlag(input, dataAppsMobileKey);

			if (input.has(dataAppsCleanupKey))
				dataAppsCleanup = readFlag(input, dataAppsCleanupKey);

			if (input.has(dataCellKey))
				dataCell = readFlag(input, dataCellKey);

			if (input.has(dataLocationKey))
				dataLocation = readFlag(input, dataLocationKey);

			if (input.has(appsUsageKey))
				appsUsage = readFlag(input, appsUsageKey);

			if (input.has(appsInstalledKey))
				appsInstalled = readFlag(input, appsInstalledKey);

			if (input.has(appsBgtputKey))
				appsBgtput = readFlag(input, appsBgtputKey);

			if (input.has(conntestWifiKey))
				conntestWifi = readFlag(input, conntestWifiKey);

			if (input.has(conntestMobileKey))
				conntestMobile = readFlag(input, conntestMobileKey);

			if (input.has(conntestRoamKey))
				conntestRoam = readFlag(input, conntestRoamKey);

			if (input.has(callsKey))
				calls = readFlag(input, callsKey);

			if (input.has(locationCellKey))
				locationCell = readFlag(input, locationCellKey);

			if (input.has(locationWifiKey))
				locationWifi = readFlag(input, locationWifiKey);

			if (input.has(locationGpsKey))
				locationGps = readFlag(input, locationGpsKey);

			// Mode entries are read with getInt directly rather than through readFlag, so a value
			// that cannot be read as an int raises JSONException here and ends the parse through
			// the outer catch.
			if (input.has(speedtestModeKey))
				speedtestMode = input.getInt(speedtestModeKey);

			if (input.has(conntestModeKey))
				conntestMode = input.getInt(conntestModeKey);

			if (input.has(postcallModeKey))
				postcallMode = input.getInt(postcallModeKey);

			if (input.has(incallModeKey))
				incallMode = input.getInt(incallModeKey);

			if (input.has(fsLossModeKey))
				fsLossMode = input.getInt(fsLossModeKey);

			if (input.has(wifiSsidKey))
				wifiSsid = readFlag(input, wifiSsidKey);

			if (input.has(wifiSsidStoreKey))
				wifiSsidStore = readFlag(input, wifiSsidStoreKey);

			if (input.has(smsLogKey))
				smsLog = readFlag(input, smsLogKey);

			if (input.has(displayGeneralKey))
				displayGeneral = readFlag(input, displayGeneralKey);

			if (input.has(feedbackAppKey))
				feedbackApp = readFlag(input, feedbackAppKey);

			if (input.has(journeyKey))
				journey = readFlag(input, journeyKey);

			if (input.has(journeyCellularMobilityKey))
				journeyCellularMobility = readFlag(input, journeyCellularMobilityKey);

			if (input.has(wifiMobilityKey))
				wifiMobility = readFlag(input, wifiMobilityKey);

            if (input.has(extendedCoreKey))
                extendedCore = readFlag(input, extendedCoreKey);

			if (input.has(batteryTraceKey))
				batteryTrace = readFlag(input, batteryTraceKey);

			if (input.has(ratTraceKey))
				ratTrace = readFlag(input, ratTraceKey);

			if (input.has(tmsTraceKey))
				tmsTrace = readFlag(input, tmsTraceKey);

			if (input.has(extDataKey))
				extData = readFlag(input, extDataKey);

		}
		catch (Exception e)
		{
			// Exceptions are logged under this class's name and not rethrown, so callers cannot
			// tell a partial parse from a full one.
			Logger.logException(getClass().getName(), e);
		}
	}

	/**
	 * Converts the integer stored under key into a Boolean by comparing it with zero, so 0 gives
	 * false while 1, 7 or -1 give true.
	 */
	private Boolean readFlag(JSONObject input, String key)
	{
		// Starts as null so that a value getInt cannot read leaves null as the result once the
		// exception has been logged.
		Boolean output = null;
		try
		{
			output = (input.getInt(key) != 0);
		}
		catch (JSONException e)
		{
			Logger.logException(this.getClass().getName(), e);
		}
		return output;
	}

	/**
	 * @return read phone state permission required
	 */
	public boolean isReadPhoneState()
	{
		return readPhoneState;
	}

	/**
	 * @return read call log permission required
	 */
	public boolean isReadCallLog()
	{
		// False by default and true only after a parse supplies a nonzero value for the
		// read_call_log key.
		return readCallLog;
	}

	/**
	 * @return log server
	 */
	public boolean isLogServer()
	{
		return logServer;
	}

	/**
	 * @return data total wifi
	 */
	public boolean isDataTotalWifi()
	{
		return dataTotalWifi;
	}

	/**
	 * @return data total mobile
	 */
	public boolean isDataTotalMobile()
	{
		return dataTotalMobile;
	}

	/**
	 * @return data apps wifi
	 */
	public boolean isDataAppsWifi()
	{
		return dataAppsWifi;
	}

	/**
	 * @return data apps mobile
	 */
	public boolean isDataAppsMobile()
	{
		return dataAppsMobile;
	}

	/**
	 * @return data apps cleanup
	 */
	public boolean isDataAppsCleanup()
	{
		// Stays false unless the cleanup key arrives with a nonzero value, unlike the other data
		// switches, which start true.
		return dataAppsCleanup;
	}

	/**
	 * @return data cell
	 */
	public boolean isDataCell()
	{
		return dataCell;
	}

	/**
	 * @return data location
	 */
	public boolean isDataLocation()
	{
		return dataLocation;
	}

	/**
	 * @return apps usage
	 */
	public boolean isAppsUsage()
	{
		return appsUsage;
	}

	/**
	 * @return apps installed
	 */
	public boolean isAppsInstalled()
	{
		return appsInstalled;
	}

	/**
	 * @return apps bgtput
	 */
	public boolean isAppsBgtput()
	{
		return appsBgtput;
	}

	/**
	 * @return calls
	 */
	public boolean isCalls()
	{
		return calls;
	}

	/**
	 * @return conntest wifi
	 */
	public boolean isConntestWifi()
	{
		return conntestWifi;
	}

	/**
	 * @return conntest mobile
	 */
	public boolean isConntestMobile()
	{
		return conntestMobile;
	}

	/**
	 * @return conntest roam
	 */
	public boolean isConntestRoam()
	{
		// Roaming connection tests are off by default, while the wifi and mobile tests start on,
		// so each must be set separately.
		return conntestRoam;
	}

	/**
	 * @return location cell
	 */
	public boolean isLocationCell()
	{
		return locationCell;
	}

	/**
	 * @return location wifi
	 */
	public boolean isLocationWifi()
	{
		return locationWifi;
	}

	/**
	 * @return location gps
	 */
	public boolean isLocationGps()
	{
		return locationGps;
	}

	/**
	 * @return location request speedtest mode
	 */
	public boolean hasSpeedtestMode()
	{
		// True for any nonzero mode, which includes the default of 3 and any negative number a
		// parse supplies.
		return speedtestMode != 0;
	}

	/**
	 * Returns the mode number exactly as parsed, with no range check, so callers must interpret
	 * every value other than 0 themselves.
	 */
	public int getSpeedtestMode()
	{
		return speedtestMode;
	}

	/**
	 * @return location request connection test mode
	 */
	public boolean hasConntestMode()
	{
		// Uses the same zero test as hasSpeedtestMode, but with a default of 0 it stays false
		// until a parse supplies a nonzero value.
		return conntestMode != 0;
	}

	public int getConntestMode()
	{
		return conntestMode;
	}

	/**
	 * @return location request postcall mode
	 */
	public boolean hasPostcallMode()
	{
		// Also false by default; a postcall mode of 2, for example, makes this true and
		// getPostcallMode return 2.
		return postcallMode != 0;
	}

	public int getPostcallMode()
	{
		return postcallMode;
	}

	/**
	 * @return location request incall mode
	 */
	public boolean hasIncallMode()
	{
		return incallMode != 0;
	}

	public int getIncallMode()
	{
		return incallMode;
	}

	/**
	 * @return location request fs loss mode
	 */
	public boolean hasFsLossMode()
	{
		return fsLossMode != 0;
	}

	public int getFsLossMode()
	{
		return fsLossMode;
	}

	/**
	 * @return wifi SSID
	 */
	public boolean isWifiSsid()
	{
		return wifiSsid;
	}

	/**
	 * @return wifi SSID store
	 */
	public boolean isWifiSsidStore()
	{
		// Parsed independently of wifiSsid, so parseFlags never ties the two, and either can be on
		// while the other is off.
		return wifiSsidStore;
	}

	/**
	 * @return sms log
	 */
	public boolean isSmsLog()
	{
		return smsLog;
	}

	/**
	 * @return display general
	 */
	public boolean isDisplayGeneral()
	{
		return displayGeneral;
	}

	/**
	 * @return questionnaires (in-app feedback) may be sent
	 */
	public boolean isQuestionnaireEnabled()
	{
		// Reads the flag.feedback.app entry, so enabling questionnaires means sending a nonzero
		// value under that key.
		return feedbackApp;
	}

	/**
	 * @return enable journey
	 */
	public boolean isJourney()
	{
		return journey;
	}

	/**
	 * @return enable cellular mobility detection
	 */
	public boolean isJourneyCellularMobility()
	{
		// Set independently of the journey switch, since parseFlags applies no dependency between
		// the two.
		return journeyCellularMobility;
	}

	/**
	 * @return enable wifi mobility detection
	 */
	public boolean isWifiMobility()
	{
		return wifiMobility;
	}

	/**
	 * @return extended core
	 */
	public boolean isExtendedCore()
	{
		// Starts false, so only a parse with a nonzero value for the extended core key turns it
		// on.
		return extendedCore;
	}

	/**
	 * @return battery trace
	 */
	public boolean isBatteryTrace()
	{
		return batteryTrace;
	}

	/**
	 * @return trace of rat's
	 */
	public boolean isRatTrace()
	{
		return ratTrace;
	}

	/**
	 * @return trace of tms mode
	 */
	public boolean isTmsTrace()
	{
		return tmsTrace;
	}

	/**
	 * @return external data
	 */
	public boolean isExtData()
	{
		// Defaults to false and, because its key is parsed last, keeps its old value whenever any
		// earlier entry throws during parseFlags.
		return extData;
	}
}
