/*
 * Static accessors that keep the app's persisted state in the shared preferences supplied by
 * PrefsStore. Each accessor is bound to one fixed key and one default, so a key that was never
 * written reads back as that default or as the value the caller passes. When several keys must
 * change together, the method stages them in one PrefsEditor and applies them once. Some getters
 * also write: the random IDs are created on first read, and reading the data usage state updates
 * its restart bookkeeping. applyRemoteSettings writes any keys named by a received configuration,
 * after parsing each value into the type that entry declares.
 */
package com.tm.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tm.common.DataCodec;
import com.tm.config.CoreConfig;
import com.tm.config.DataUsageState;
import com.tm.config.TMCoreMediator;
import com.tm.monitor.DisplayState;
import com.tm.network.SystemInfo;
import com.tm.system.OperatorInfo;

import java.security.SecureRandom;

@SuppressWarnings("unused")
public class AppPrefs extends PrefsStore {

	/**
	 * Enumeration used to identify the type of an overwritten value when
	 * applying new settings
	 */
	public enum ValueType {
		UNKNOWN,
		STRING,
		INTEGER,
		LONG,
		FLOAT,
		BOOLEAN
	}

    /**
     * A never-written key returns the caller's now, so an unset value reads as the current time
     * and not as a sentinel.
     */
    public static Long getLastRilLogAppend(long now) {
        return getLong("PREFKEY_LAST_RIL_LOG_APPEND", now);
    }

    public static void setLastRilLogAppend(Long timestamp) {
        putLong("PREFKEY_LAST_RIL_LOG_APPEND", timestamp);
    }

    /**
     * -1 means the key was never written.
     */
    public static Long getLastCallLogAppend() {
        return getLong("PREFKEY_LAST_CALL_LOG_APPEND", -1L);
    }

    public static void setLastCallLogAppend(Long timestamp) {
        putLong("PREFKEY_LAST_CALL_LOG_APPEND", timestamp);
    }

    public static String getLastNrHash() {
        return getString("PREFKEY_LAST_NR_HASH", null);
    }

    public static void setLastNrHash(String nrHash) {
        putString("PREFKEY_LAST_NR_HASH", nrHash);
    }

    public static Long getLastNrHashTimestamp() {
        return getLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
    }

    public static void setLastNrHashTimestamp(Long timestamp) {
        putLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", timestamp);
    }

    public static String getUnknownTetheringInterface() {
        return getString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
    }

    public static void setUnknownTetheringInterface(String unknownTetheringInterface) {
        putString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", unknownTetheringInterface);
    }

    public static int getLastCallDuration() {
        return getInt("PREFKEY_DURATION_LAST_CALL", 0);
    }

    public static void setLastCallDuration(int duration) {
        putInt("PREFKEY_DURATION_LAST_CALL", duration);
    }

    /**
     * -4242 is a sentinel for "never set", so the result has three states: null when unset, true
     * for any stored value above 0, false for 0 or a negative value.
     */
    public static Boolean getOptInOut() {
        int ret = getInt("KEY_OPT_INOUT", -4242);
        if (ret == -4242) {
            return null;
        }
        return ret > 0;
    }

    /**
     * Takes the raw int, so 1 reads back as true and 0 as false, and storing -4242 itself reads
     * back as unset (null).
     */
    public static void setOptInOut(int value) {
        putInt("KEY_OPT_INOUT", value);
    }

    public static long getOptInTimestamp() {
        return getLong("KEY_OPT_IN_TS", -1L);
    }

    public static void setOptInTimestamp(long now) {
        putLong("KEY_OPT_IN_TS", now);
    }

    public static void setSpeedtestNumMobile(int value) {
        putInt("KEY_SPEEDTEST_NUM_MOBILE", value);
    }

    public static int getSpeedtestNumMobile() {
        return getInt("KEY_SPEEDTEST_NUM_MOBILE", 0);
    }

    public static void setSpeedtestNumWifi(int value) {
        putInt("KEY_SPEEDTEST_NUM_WIFI", value);
    }

    public static int getSpeedtestNumWifi() {
        return getInt("KEY_SPEEDTEST_NUM_WIFI", 0);
    }

    public static void setSpeedtestTimestamp(long value) {
        putLong("KEY_SPEEDTEST_TS", value);
    }

    public static long getSpeedtestTimestamp() {
        return getLong("KEY_SPEEDTEST_TS", 0L);
    }

    public static void setNumMessagesTimestamp(long value) {
        putLong("KEY_NUM_MESSAGES_TS", value);
    }

    public static long getNumMessagesTimestamp() {
        return getLong("KEY_NUM_MESSAGES_TS", 0L);
    }

    public static void setNumMessages(int value) {
        putInt("KEY_NUM_MESSAGES", value);
    }

    public static int getNumMessages() {
        return getInt("KEY_NUM_MESSAGES", 0);
    }

    public static void setSeverityTimestamp(long value) {
        putLong("KEY_SEVERITY_TS", value);
    }

    public static long getSeverityTimestamp() {
        return getLong("KEY_SEVERITY_TS", 0L);
    }

    public static void setSeverity(int value) {
        putInt("KEY_SEVERITY", value);
    }

    public static int getSeverity() {
        return getInt("KEY_SEVERITY", 0);
    }

    public static int getSpeedtestCountMobile() {
        return getInt("KEY_SPEEDTEST_COUNT_MOBILE", 0);
    }

    public static void setSpeedtestCountMobile(int value) {
        putInt("KEY_SPEEDTEST_COUNT_MOBILE", value);
    }

    public static int getSpeedtestCountWifi() {
        return getInt("KEY_SPEEDTEST_COUNT_WIFI", 0);
    }

    public static void setSpeedtestCountWifi(int value) {
        putInt("KEY_SPEEDTEST_COUNT_WIFI", value);
    }

    public static int getSpeedtestDay() {
        return getInt("KEY_SPEEDTEST_DAY", 0);
    }

    public static void setSpeedtestDay(int value) {
        putInt("KEY_SPEEDTEST_DAY", value);
    }

    /**
     * The flag is stored as an int and widened to long on return; 0 when unset.
     */
    public static long getEngineeringMode() {
        return getInt("KEY_ENABLE_ENGINEERING_MODE", 0);
    }

    public static long getFriendlyUserMode() {
        return getInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
    }

    public static String getCustomerDomain() {
        return getString("PREFKEY_CUSTOMER_SET_DOMAIN", "");
    }

    /**
     * An unset key reads as the code of DisplayState STATE_UNKNOWN.
     */
    public static int getDisplayState() {
        return getInt("PREFKEY_DISPLAY_STATE", DisplayState.DisplayStateType.STATE_UNKNOWN.getCode());
    }

    public static void setDisplayState(int state) {
        putInt("PREFKEY_DISPLAY_STATE", state);
    }

    public static long getLastAggregation() {
        return getLong("tx.l.aggmp", 0L);
    }

    public static void setLastAggregation(long now) {
        putLong("tx.l.aggmp", now);
    }

    public static String getDeviceId() {
		return getString("KEY_DEVICE_ID", "");
	}

	public static void setDeviceId(String deviceId) {
		putString("KEY_DEVICE_ID", deviceId);
	}

	/**
	 * Creates the ID lazily. An empty or missing value triggers 8 bytes from SecureRandom, which
	 * are hex-encoded and stored, so every later call returns that same stored string until
	 * clearRandomIds blanks it.
	 */
	public static String getRandomId2() {
		String ret = getString("KEY_RANDOM_ID_2", "");
		if (TextUtils.isEmpty(ret)) {
			SecureRandom rng = new SecureRandom();
			byte[] bytes = new byte[8];
			rng.nextBytes(bytes);
			ret = DataCodec.toHex(bytes);
			putString("KEY_RANDOM_ID_2", ret);
		}
		return ret;
	}

	public static void setSchemeId(int schemeId) {
		putInt("KEY_SCEME_ID", schemeId);
	}

	/**
	 * Turns the hex text of getRandomId2 into a long. Longer text is split after the 8th
	 * character, and each part is parsed as base-16.
	 */
	public static Long getRandomIdAsLong() {
		final String ret = getRandomId2();
		if (ret == null) {
			return null;
		} else if (ret.length() > 8) {
			String sub1 = ret.substring(0, 8);
			String sub2 = ret.substring(8);
			// The first 8 hex digits become the high 32 bits. Example: "0000000100000002" gives 1
			// << 32 = 4294967296, then OR with 2 gives 4294967298.
			long res = Long.parseLong(sub1, 16) << 32;
			res |= Long.parseLong(sub2, 16);
			return res;
		} else {
			// Text of 8 characters or fewer is parsed directly as a single hex number.
			return Long.parseLong(ret, 16);
		}
	}

	/**
	 * Same lazy create-and-store pattern as getRandomId2, but under its own key, so the value is
	 * independent of the other two IDs.
	 */
	public static String getRandomId3() {
		String ret = getString("KEY_RANDOM_ID_3", "");
		if (TextUtils.isEmpty(ret)) {
			SecureRandom rng = new SecureRandom();
			byte[] bytes = new byte[8];
			rng.nextBytes(bytes);
			ret = DataCodec.toHex(bytes);
			putString("KEY_RANDOM_ID_3", ret);
		}
		return ret;
	}

	/**
	 * Same lazy pattern as the other random IDs, under KEY_RANDOM_ID_1.
	 */
	public static String getRandomId1() {
		String ret = getString("KEY_RANDOM_ID_1", "");
		if (TextUtils.isEmpty(ret)) {
			SecureRandom rng = new SecureRandom();
			byte[] bytes = new byte[8];
			rng.nextBytes(bytes);
			ret = DataCodec.toHex(bytes);
			putString("KEY_RANDOM_ID_1", ret);
		}
		return ret;
	}
	
	/**
	 * Writes empty strings instead of removing the keys; TextUtils.isEmpty treats "" as missing,
	 * so the next getRandomId1, 2 or 3 call creates a fresh ID. All three are applied in one
	 * batch.
	 */
	public static void clearRandomIds(){
		final PrefsEditor prefs = new PrefsEditor(); 
		prefs.put("KEY_RANDOM_ID_1", "");
		prefs.put("KEY_RANDOM_ID_2", "");
		prefs.put("KEY_RANDOM_ID_3", "");
		prefs.apply();
	}

	public static void setDeviceRootState(boolean state) {
		putBoolean("KEY_DEVICE_ROOT_STATE", state);
	}

	public static boolean isDeviceRooted() {
		return getBoolean("KEY_DEVICE_ROOT_STATE", false);
	}

	public static int getLastVersionCode() {
		return getInt("KEY_LAST_VERSION_CODE", 0);
	}

	public static void setLastVersionCode(int versionCode) {
		putInt("KEY_LAST_VERSION_CODE", versionCode);
	}

	public static int getLastCorelibVersionCode() {
		return getInt("KEY_LAST_CORELIB_VERSION_CODE", 0);
	}

	public static String getLastCorelibVersion() {
		return getString("KEY_LAST_CORELIB_VERSION", "");
	}

	/**
	 * Code and name go into one editor and one apply, so a reader does not see a new code stored
	 * with an old version string.
	 */
	public static void setLastCorelibVersion(int lastCorelibVersionCode, String lastCorelibVersion) {
		PrefsEditor prefs = new PrefsEditor();
		prefs.put("KEY_LAST_CORELIB_VERSION_CODE", lastCorelibVersionCode);
		prefs.put("KEY_LAST_CORELIB_VERSION", lastCorelibVersion);
		prefs.apply();
	}

    /**
     * Loads the six data usage fields. It records this call as a new elapsed-time reading and then
     * writes part of the state back, so every call changes stored values.
     */
    public static DataUsageState getDataUsageState() {
        DataUsageState state = new DataUsageState();
        final SharedPreferences prefs = getPrefs();
        state.setLt(prefs.getLong("prf.lt", 0L));
        state.setUt(prefs.getInt("prf.ut", 0));
        state.setRsa(prefs.getInt("prf.rsa", 0));
        state.setRsd(prefs.getInt("prf.rsd", 0));
        state.setMp(prefs.getInt("prf.mp", 0));
        state.setLdrt(prefs.getLong("prf.ldrt", 0L));

        // Example: if prf.ldrt holds 500000 and this reading is 12000, then 12000 < 500000 and
        // incrementPdrs runs; if the reading is 600000, no increment happens.
        final long current = SystemInfo.getElapsedRealtime();

        // counter went backwards since the last stored value: the device restarted
        if (current < state.getLdrt()) {
            state.incrementPdrs();
        }

        // The stored reading is replaced on every call, so the next call compares against this one
        // and not against an older value.
        state.setLdrt(current);
        state.incrementArs();

        // Only rsa, rsd and ldrt are written here; lt, ut and mp keep their stored values until
        // saveCounters writes the whole state.
        PrefsEditor editor = new PrefsEditor();
        editor.put("prf.rsa", state.getRsa());
        editor.put("prf.rsd", state.getRsd());
        editor.put("prf.ldrt", state.getLdrt());
        editor.apply();
        return state;
    }

    /**
     * Each counter defaults to 0 when its key is unset; saveCounters writes the same four keys
     * back.
     */
    public static TxCounters getTxCounters() {
        TxCounters counters = new TxCounters();
        final SharedPreferences prefs = getPrefs();
        counters.sequenceNumber = prefs.getInt("tx.number", 0);
        counters.sentCount = prefs.getInt("tx.success", 0);
        counters.failedCount = prefs.getInt("tx.failed", 0);
        counters.droppedCount = prefs.getInt("tx.dropped", 0);
        return counters;
    }

    /**
     * Either argument may be null, and its keys are then left untouched.
     */
    public static void saveCounters(TxCounters counts, DataUsageState state) {

        // With nothing to save, no editor is opened.
        if ((counts == null) && (state == null)) {
            return;
        }
        PrefsEditor prefs = new PrefsEditor();
        if (counts != null) {
            prefs.put("tx.number", counts.sequenceNumber);
            prefs.put("tx.success", counts.sentCount);
            prefs.put("tx.failed", counts.failedCount);
            prefs.put("tx.dropped", counts.droppedCount);
        }
        if (state != null) {
            prefs.put("prf.lt", state.getLt());
            prefs.put("prf.ldrt", state.getLdrt());
            prefs.put("prf.ut", state.getUt());
            prefs.put("prf.rsa", state.getRsa());
            prefs.put("prf.rsd", state.getRsd());
            prefs.put("prf.mp", state.getMp());
        }

        // One apply covers both groups, so counters and usage state are written in the same batch.
        prefs.apply();

    }

    public static int getRebootNumber() {
        return getInt("reboot.number", 0);
    }

    public static void setRebootNumber(int value) {
        putInt("reboot.number", value);
    }

    public static void setTmUpdate(boolean b) {
        putBoolean("KEY_TM_UPDATE", b);
    }

    public static void setTmNew(boolean b) {
        putBoolean("KEY_TM_NEW", b);
    }

    /**
     * An unset key reads as the current time from SystemInfo, so a first check sees no time
     * elapsed.
     */
    public static long getFacetimeLastTrigger() {
        return getLong("facetime.lasttrigger", SystemInfo.getCurrentTimeMillis());
    }

    public static void setFacetimeLastTrigger(long value) {
        putLong("facetime.lasttrigger", value);
    }

    /**
     * Like the other "now" getters, the caller's value is the fallback for an unset key.
     */
    public static long getNotificationLastTrigger(long now) {
        return getLong("notification.lasttrigger", now);
    }

    public static void setNotificationLastTrigger(long now) {
        putLong("notification.lasttrigger", now);
    }

    public static long getScreenLastTrigger(long now) {
        return getLong("screen.lasttrigger", now);
    }

    public static void setScreenLastTrigger(long now) {
        putLong("screen.lasttrigger", now);
    }

    public static long getServiceOffTimestamp() {
        return getLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
    }

    public static void setServiceOffTimestamp(long value) {
        putLong("KEY_TIMESTAMP_TM_SERVICE_OFF", value);
    }

    /**
     * Each RAT gets its own key by suffix; for example, rat "LTE" uses
     * KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_LTE. It returns null when nothing is stored for that
     * RAT.
     */
    public static String getSignalLevelSourceRatValidity(String rat) {
        return getString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, null);
    }

    public static void setSignalLevelSourceRatValidity(String rat, String validity) {
        putString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, validity);
    }

    public static long getLastStDl() {
        return getLong("KEY_LAST_ST_DL", 0L);
    }

    public static void setLastStDl(long value) {
        putLong("KEY_LAST_ST_DL", value);
    }

    public static long getLastStDlTimestamp() {
        return getLong("KEY_LAST_ST_DL_TS", 0L);
    }

    public static void setLastStDlTimestamp(long value) {
        putLong("KEY_LAST_ST_DL_TS", value);
    }

    /**
     * An unset key reads as the current time instead of 0.
     */
    public static long getLastRatSsTimestamp() {
        return getLong("KEY_LAST_RAT_SS_TS", SystemInfo.getCurrentTimeMillis());
    }

    public static void setLastRatSsTimestamp(long value) {
        putLong("KEY_LAST_RAT_SS_TS", value);
    }

    public static int getLastRat() {
        return getInt("KEY_LAST_RAT", 0);
    }

    public static void setLastRat(int value) {
        putInt("KEY_LAST_RAT", value);
    }

    /**
     * -4711 is the "never set" sentinel, so the result is null until setUsageAccessRequired runs;
     * after that it is true or false.
     */
    public static Boolean getUsageAccessRequired() {
        int ret = getInt("KEY_USAGE_ACCESS_REQUIRED", -4711);
        if (ret == -4711) {
            return null;
        }
        return ret > 0;
    }

    public static void setUsageAccessRequired(boolean value) {
        // Stores 1 or 0, so the sentinel can only come back from a key that was never written.
        putInt("KEY_USAGE_ACCESS_REQUIRED", value ? 1 : 0);
    }

    /**
     * The value is kept as JSON text; "" is passed to fromJson when the key is unset.
     */
    public static OperatorInfo getSimOperatorInfo() {
        return OperatorInfo.fromJson(getString("simOperatorInfo", ""));
    }

    /**
     * Serializes through toJson, the counterpart that getSimOperatorInfo reads with fromJson.
     */
    public static void setSimOperatorInfo(OperatorInfo info) {
        putString("simOperatorInfo", info.toJson().toString());
    }

	/**
	 * Convert string to a represented shared prefs value type
	 */
	private static ValueType toValueType(String type) {
		ValueType ret;
		// Maps one-letter codes: s string, i int, l long, f float, b boolean. Any other code,
		// including uppercase letters, gives UNKNOWN.
		switch (type) {
			case "s":
				ret = ValueType.STRING;
				break;
			case "i":
				ret = ValueType.INTEGER;
				break;
			case "l":
				ret = ValueType.LONG;
				break;
			case "f":
				ret = ValueType.FLOAT;
				break;
			case "b":
				ret = ValueType.BOOLEAN;
				break;
			default:
				ret = ValueType.UNKNOWN;
		}
		return ret;
	}

	/**
	 * Set the last used task definition ID
	 *
	 * @param taskDefId task definition ID
	 */
	public static void setTaskDefId(long taskDefId) {
		putLong("KEY_TASK_DEF_ID", taskDefId);
	}

	/**
	 * @return the last used task definition ID
	 */
	public static long getTaskDefId() {
		return getLong("KEY_TASK_DEF_ID", 0L);
	}

	public static void setAutotestConfig(String config) {
		putString("KEY_AUTOTEST_CFG", config);
	}

	public static String getAutotestConfig() {
		return getString("KEY_AUTOTEST_CFG", "");
	}

	public static void setAutotestSequenceActive(boolean value) {
		putBoolean("KEY_AUTOTEST_SEQUENCE_ACTIVE", value);
	}

	public static boolean isAutotestSequenceActive() {
		return getBoolean("KEY_AUTOTEST_SEQUENCE_ACTIVE", false);
	}

	public static boolean isHeartBeatState() {
		return getBoolean("KEY_HEART_BEAT_STATE", false);
	}

	public static void setHeartBeatState(boolean enabled) {
		putBoolean("KEY_HEART_BEAT_STATE", enabled);
	}

	public static void setAnonModes(String modeString) {
		putString("KEY_ANON_MODES", modeString);
	}

	public static String getAnonModes() {
		return getString("KEY_ANON_MODES", "");
	}

	public static void setAutoTestMsgTrans(long timestamp) {
		putLong("KEY_AUTO_TEST_MSG_TRANS", timestamp);
	}

	public static long getAutoTestMsgTrans() {
		return getLong("KEY_AUTO_TEST_MSG_TRANS", 0L);
	}

	/**
	 * The limits values go through the encoded-string helpers, so they must be read with
	 * getDecodedString as in the matching getters, not with plain getString.
	 */
	public static void setLimitsData(String data) {
		putEncodedString("KEY_LIMITS_DATA", data);
	}

	public static String getLimitsData() {
		return getDecodedString("KEY_LIMITS_DATA", "");
	}

	public static void setLimitsVoice(String data) {
		putEncodedString("KEY_LIMITS_VOICE", data);
	}

	public static String getLimitsVoice() {
		return getDecodedString("KEY_LIMITS_VOICE", "");
	}

	public static void setLimitsSms(String data) {
		putEncodedString("KEY_LIMITS_SMS", data);
	}

	public static String getLimitsSms() {
		return getDecodedString("KEY_LIMITS_SMS", "");
	}

	public static void setLastDbStoreTransaction(long last) {
		putLong("bat.last_db_store_transaction", last);
	}

	public static long getLastDbStoreTransaction() {
		// A missing key reads as the current time.
		return getLong("bat.last_db_store_transaction", SystemInfo.getCurrentTimeMillis());
	}

	public static String getOuiEasybox() {
		return getString("KEY_OUI_EASYBOX", "");
	}

	public static String getOuiFritzbox() {
		return getString("KEY_OUI_FRITZBOX", "");
	}

	public static void setOuiEasybox(String oui) {
		putString("KEY_OUI_EASYBOX", oui);
	}

	public static void setOuiFritzbox(String oui) {
		putString("KEY_OUI_FRITZBOX", oui);
	}

	/**
	 * Applies the prefs entries defined in the given configuration
	 *
	 * @param coreConfig the received configuration
	 */
	public static void applyRemoteSettings(CoreConfig coreConfig) {
		// A null config or an empty reset list leaves the preferences unchanged and opens no
		// editor.
		if (null != coreConfig && !coreConfig.getResetPrefs().isEmpty()) {
			final PrefsEditor prefs = new PrefsEditor();
			for (String[] resetPref : coreConfig.getResetPrefs()) {
				// Each entry is {key, value text, type code}; for example {"KEY_SEVERITY", "3",
				// "i"} stores int 3 under KEY_SEVERITY.
				String valueName = resetPref[0];
				String value = resetPref[1];
				ValueType valueType = toValueType(resetPref[2]);
				try {
					switch (valueType) {
						case STRING:
							prefs.put(valueName, value);
							break;
						case BOOLEAN:
							// parseBoolean does not throw: "true" in any letter case gives true,
							// and every other text gives false.
							prefs.put(valueName, Boolean.parseBoolean(value));
							break;
						case INTEGER:
							prefs.put(valueName, Integer.parseInt(value));
							break;
						case LONG:
							prefs.put(valueName, Long.parseLong(value));
							break;
						case FLOAT:
							prefs.put(valueName, Float.parseFloat(value));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					// A value that fails to parse, such as "abc" with type "i", is reported and
					// skipped; the loop goes on, and the other entries are still applied.
					TMCoreMediator.reportException(e);
				}
			}
			// All parsed entries from the config are written in this single apply.
			prefs.apply();
		}
	}

	/**
	 * The caller chooses the fallback for an unset key, for example 0 or the current time.
	 */
	public static long getAppUsageMobileQueryTimestamp(long def) {
		return getLong("KEY_APP_USAGE_MOBILE_QUERY_TS", def);
	}

	public static void setAppUsageMobileQueryTimestamp(long value) {
		putLong("KEY_APP_USAGE_MOBILE_QUERY_TS", value);
	}

	public static long getAppUsageWifiQueryTimestamp(long def) {
		return getLong("KEY_APP_USAGE_WIFI_QUERY_TS", def);
	}

	public static void setAppUsageWifiQueryTimestamp(long value) {
		putLong("KEY_APP_USAGE_WIFI_QUERY_TS", value);
	}

	public static long getAppUsageQueryTimestamp(long def) {
		return getLong("KEY_APP_USAGE_QUERY_TS", def);
	}

	public static void setAppUsageQueryTimestamp(long value) {
		putLong("KEY_APP_USAGE_QUERY_TS", value);
	}

    public static void setLastCallTimestamp(long now) {
        putLong("KEY_LAST_CALL_TS", now);
    }

    public static long getLastCallTimestamp(long now) {
        return getLong("KEY_LAST_CALL_TS", now);
    }

    public static void setLastSmsTimestamp(long now) {
        putLong("KEY_LAST_SMS_TS", now);
    }

    public static long getLastSmsTimestamp(long now) {
        return getLong("KEY_LAST_SMS_TS", now);
    }
}
