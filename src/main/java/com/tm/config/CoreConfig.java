/*
 * Holds the core configuration as typed key/value entries in a PropertyBag. A static table maps
 * every known key to a ValueType that typeOf infers from a sample value. loadConfig walks a JSON
 * object and hands "core.permissions" to FeatureFlags and "core.st.config" to TestConfig. Each
 * other known key is read with the JSON getter for its type and stored. The getters read the
 * stored values back, each with its own fallback used when a key was never loaded.
 */
package com.tm.config;

import com.tm.common.DataCodec;
import com.tm.common.Logger;
import com.tm.common.PropertyBag;
import com.tm.config2.FeatureFlags;
import com.tm.speedtest.TestConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CoreConfig extends PropertyBag {

    /**
     * Selects which JSON getter loadConfig uses for a key.
     */
    private enum ValueType {
        STRING,
        BOOLEAN,
        INT,
        LONG,
        DOUBLE,
        STRING_ARRAY
    }

    /**
     * Empty arrays act both as type samples for STRING_ARRAY keys and as getter fallbacks.
     */
    private final static String[] defaultTransPkgs = new String[]{};

    private final static String[] defaultSsidFilter = new String[0];

    // defaults for the reset preferences
    private final static String[] defaultPrefsKeys = new String[]{};
    private final static String[] defaultPrefsValues = new String[]{};
    private final static String[] defaultPrefsValueTypes = new String[]{};

    /**
     * Serves as both the type sample and the isProc fallback.
     */
    private static boolean defaultProcFlag = false;

    /**
     * Filled only from the nested "core.permissions" object.
     */
    private final FeatureFlags permissions = new FeatureFlags();
    /**
     * Filled only from the nested "core.st.config" object.
     */
    private final TestConfig stConfig = new TestConfig();

    /**
     * The values placed here matter only for their type; the getters return their own fallbacks.
     * For example, the incident URL has "" here but falls back to "/Services/Incidents/".
     */
    private final static HashMap<String, ValueType> configTypes = new HashMap<>();

    static {
        // The boxed class of each literal decides the type: 0L gives LONG, 850 gives INT, 15.0
        // gives DOUBLE and false gives BOOLEAN, so changing a literal's suffix changes how the
        // JSON value is parsed.
        configTypes.put("core.config.id", typeOf(0L));
        configTypes.put("core.config.isproduction", typeOf(false));
        configTypes.put("core.config.sdk.compat", typeOf(""));

        configTypes.put("core.app.vcode", typeOf(850));
        configTypes.put("core.app.ver", typeOf("5.1.0"));
        configTypes.put("core.app.vname", typeOf("CoreLib"));
        configTypes.put("core.lz.01", typeOf(""));
        configTypes.put("core.lz.02", typeOf(""));
        configTypes.put("core.lz.debug", typeOf(""));
        configTypes.put("core.lz.rt01", typeOf(""));
        configTypes.put("core.lz.rtic01", typeOf(""));
        configTypes.put("core.tx.interval.wifi.hours", typeOf(22L));
        configTypes.put("core.tx.interval.mobile.hours", typeOf(30L));
        configTypes.put("core.tx.interval.store.hours", typeOf(36L));
        configTypes.put("core.url.fbk.QoS", typeOf(""));
        configTypes.put("core.url.fbk.App", typeOf(""));
        configTypes.put("core.url.fbk.Incident", typeOf(""));
        configTypes.put("core.url.fbk.SpeedOthers", typeOf(""));
        configTypes.put("core.url.service.store", typeOf("/Services/StoreMessage/"));
        configTypes.put("core.url.service.feedback", typeOf("/Services/Feedback/"));
        configTypes.put("core.url.service.incident", typeOf(""));
        configTypes.put("core.url.cfg", typeOf(""));
        configTypes.put("core.location.cfg.speedtest", typeOf(""));
        configTypes.put("core.location.cfg.coveragemap", typeOf("etc/heatmap_tm_v02.txt"));
        configTypes.put("core.url.fmt", typeOf(""));
        configTypes.put("core.db.name", typeOf("ro_core.db"));
        configTypes.put("core.localprefs.name", typeOf("ro_core_prefs"));
        configTypes.put("core.logprefs.name", typeOf("ro_core_logs"));
        configTypes.put("core.flag.tmplus", typeOf(false));
        configTypes.put("core.flag.optin.auto", typeOf(false));
        configTypes.put("core.flag.key_y1", typeOf(false));
        configTypes.put("core.flag.debugtrace", typeOf(false));
        configTypes.put("core.flag.rt", typeOf(false));
        configTypes.put("core.flag.rt.filter", typeOf(""));
        configTypes.put("core.conntest.url", typeOf("https://www.google.com/favicon.ico"));

        configTypes.put("core.locations.persistent", typeOf(true));
        configTypes.put("core.locations.max", typeOf(300));
        configTypes.put("core.locations.wifi.scan", typeOf(true));
        configTypes.put("core.locations.crit.acc.min", typeOf(1000));
        configTypes.put("core.locations.crit.dur", typeOf(55000L));
        configTypes.put("core.locations.crit.dist", typeOf(15.0));
        configTypes.put("core.locations.crit.dist.short", typeOf(600000L));
        configTypes.put("core.locations.crit.acc", typeOf(2));
        configTypes.put("core.locations.crit.force", typeOf(false));


        configTypes.put("core.reset.apptraces", typeOf(true));
        configTypes.put("core.reset.smsdata", typeOf(true));
        configTypes.put("core.reset.voicedata", typeOf(true));
        configTypes.put("core.reset.qostrace", typeOf(true));
        configTypes.put("core.reset.connectionsetup", typeOf(true));
        configTypes.put("core.reset.speedtesthistory", typeOf(true));
        configTypes.put("core.reset.scheduledtasks", typeOf(true));
        configTypes.put("core.reset.feedbacktickets", typeOf(true));
        configTypes.put("core.reset.facetime", typeOf(true));
        configTypes.put("core.reset.signalstrength", typeOf(true));
        configTypes.put("core.reset.battery", typeOf(true));
        configTypes.put("core.reset.rattrace", typeOf(true));
        // These three arrays are parallel inputs to getResetPrefs.
        configTypes.put("core.reset.prefs.keys", typeOf(defaultPrefsKeys));
        configTypes.put("core.reset.prefs.values", typeOf(defaultPrefsValues));
        configTypes.put("core.reset.prefs.valuetypes", typeOf(defaultPrefsValueTypes));
        configTypes.put("core.msg.trans.pkgs", typeOf(defaultTransPkgs));
        configTypes.put("core.wifi.ssid.filter", typeOf(defaultSsidFilter));
        configTypes.put("core.wifi.ssid.mask", typeOf(""));
        configTypes.put("core.wifi.cap", typeOf(false));
        configTypes.put("core.flag.proc", typeOf(defaultProcFlag));
    }

    /**
     * Instances are created only by this class or subclasses in this package.
     */
    protected CoreConfig() {
    }

    protected FeatureFlags getPermissions() {
        return permissions;
    }

    /**
     * Returns true only if every key was recognised and parsed. A null or empty object returns
     * false and stores nothing. Keys are applied one by one, so a failing key does not undo or
     * stop the others, and a partial load still leaves the good values in place.
     */
    protected boolean loadConfig(final JSONObject configObject) {

        if (configObject == null || configObject.length() == 0) {
            return false;
        }

        boolean result = true;

        for (final Iterator<String> keys = configObject.keys(); keys.hasNext(); ) {
            final String key = keys.next();

            try {
                if (key.equals("core.permissions")) {

                    final JSONObject permissionsJson = configObject.getJSONObject(key);
                    permissions.parseFlags(permissionsJson);
                } else if (key.equals("core.st.config")) {

                    final JSONObject stConfigJson = configObject.getJSONObject(key);
                    stConfig.loadFromJson(stConfigJson);
                } else if (configTypes.containsKey(key)) {

                    final ValueType type = configTypes.get(key);
                    switch (type) {
                        case STRING:
                            put(key, configObject.getString(key));
                            break;
                        case BOOLEAN:
                            // Booleans come in as numbers: 1 stores true, 0 stores false.
                            put(key, configObject.getInt(key) != 0);
                            break;
                        case INT:
                            put(key, configObject.getInt(key));
                            break;
                        case LONG:
                            put(key, configObject.getLong(key));
                            break;
                        case DOUBLE:
                            put(key, configObject.getDouble(key));
                            break;
                        case STRING_ARRAY:
                            // An array that cannot be read is not stored, and the load reports
                            // false while the previous value stays.
                            final String[] arrayList = DataCodec.getStringArray(configObject, key, null);
                            if (arrayList != null) {
                                put(key, arrayList);
                            } else {
                                result = false;
                            }
                            break;
                        default:
                            result = false;
                            Logger.logDebug("RO.TMConfiguration", "Found unknown data type in config: "
                                    + type.toString() + ".");
                    }

                } else if (!key.startsWith("header.")) {
                    // header entries are skipped silently
                    Logger.logDebug("RO.TMConfiguration", "Found unknown key in config: " + key + ".");
                    result = false;
                }
            } catch (Exception e) {
                Logger.logException("RO.TMConfiguration", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Classes not listed fall back to STRING.
     */
    private static ValueType typeOf(final Object value) {
        final Class<?> clazz = value.getClass();
        if (String.class == clazz) {
            return ValueType.STRING;
        } else if (Double.class == clazz) {
            return ValueType.DOUBLE;
        } else if (Integer.class == clazz) {
            return ValueType.INT;
        } else if (Long.class == clazz) {
            return ValueType.LONG;
        } else if (Boolean.class == clazz) {
            return ValueType.BOOLEAN;
        } else if (String[].class == clazz) {
            return ValueType.STRING_ARRAY;
        } else {
            return ValueType.STRING;
        }
    }

    /**
     * Each getter passes a fallback that is returned when the key was never loaded; most match the
     * table's sample values.
     */
    public String getDbName() {
        return getString("core.db.name", "ro_core.db");
    }

    public String getLocalPrefsName() {
        return getString("core.localprefs.name", "ro_core_prefs");
    }

    public String getLogPrefsName() {
        return getString("core.logprefs.name", "ro_core_logs");
    }

    public boolean isOptInAuto() {
        return getBoolean("core.flag.optin.auto", false);
    }

    public boolean isKeyY1() {
        return getBoolean("core.flag.key_y1", false);
    }

    public boolean isTmPlus() {
        return getBoolean("core.flag.tmplus", false);
    }

    public String getAppVname() {
        return getString("core.app.vname", "CoreLib");
    }

    public String getAppVer() {
        return getString("core.app.ver", "5.1.0");
    }

    public int getAppVcode() {
        return getInt("core.app.vcode", 850);
    }

    public long getConfigId() {
        return getLong("core.config.id", 0);
    }

    public boolean isProduction() {
        return getBoolean("core.config.isproduction", false);
    }

    public String getSdkCompat() {
        return getString("core.config.sdk.compat", "");
    }

    /**
     * The test URL is read here by the settings, and ConnectionSetupTest captures it once when it
     * is constructed.
     */
    public String getConnTestUrl() {
        return getString("core.conntest.url", "https://www.google.com/favicon.ico");
    }

    public String getLz01() {
        return getString("core.lz.01", "");
    }

    public String getLz02() {
        return getString("core.lz.02", "");
    }

    public String getLzRt01() {
        return getString("core.lz.rt01", "");
    }

    public String getFbkSpeedtest() {
        return getString("core.url.fbk.QoS", "");
    }

    public String getFbkApp() {
        return getString("core.url.fbk.App", "");
    }

    /**
     * Interval fallbacks are 22, 30 and 36 for Wi-Fi, mobile and store.
     */
    public long getTxIntervalWifiHours() {
        return getLong("core.tx.interval.wifi.hours", 22);
    }

    public long getTxIntervalMobileHours() {
        return getLong("core.tx.interval.mobile.hours", 30);
    }

    public long getTxIntervalStoreHours() {
        return getLong("core.tx.interval.store.hours", 36);
    }

    public String getUrlCfg() {
        return getString("core.url.cfg", "");
    }

    public String getUrlFmt() {
        return getString("core.url.fmt", "");
    }

    public String getLocationCfgSpeedtest() {
        return getString("core.location.cfg.speedtest", "");
    }

    public boolean isRt() {
        return getBoolean("core.flag.rt", false);
    }

    public String getRtFilter() {
        return getString("core.flag.rt.filter", "");
    }

    public boolean isLocationsPersistent() {
        return getBoolean("core.locations.persistent", true);
    }

    public int getLocationsMax() {
        return getInt("core.locations.max", 300);
    }

    public boolean isLocationsWifiScan() {
        return getBoolean("core.locations.wifi.scan", true);
    }

    /**
     * Location criteria fallbacks: 1000 minimum accuracy, 55000 duration, 15.0 distance, 600000
     * short distance, 2 accuracy and no forcing.
     */
    public int getCritAccMin() {
        return getInt("core.locations.crit.acc.min", 1000);
    }

    public long getCritDur() {
        return getLong("core.locations.crit.dur", 55000);
    }

    public double getCritDist() {
        return getDouble("core.locations.crit.dist", 15D);
    }

    public long getCritDistShort() {
        return getLong("core.locations.crit.dist.short", 600000);
    }

    public int getCritAcc() {
        return getInt("core.locations.crit.acc", 2);
    }

    public boolean isCritForce() {
        return getBoolean("core.locations.crit.force", false);
    }

    public String getLzRtic01() {
        return getString("core.lz.rtic01", "");
    }

    public String getFbkIncident() {
        return getString("core.url.fbk.Incident", "");
    }

    public String getFbkSpeedOthers() {
        return getString("core.url.fbk.SpeedOthers", "");
    }

    public String getServiceStoreUrl() {
        return getString("core.url.service.store", "/Services/StoreMessage/");
    }

    public String getServiceBaseUrl() {
        return getString("core.url.service.feedback", "/Services/Feedback/");
    }

    public String getServiceIncidentUrl() {
        return getString("core.url.service.incident", "/Services/Incidents/");
    }

    /**
     * Reset flags all fall back to true, so every store is reset unless configuration turns it
     * off.
     */
    public boolean isResetAppTraces() {
        return getBoolean("core.reset.apptraces", true);
    }

    public boolean isResetSmsData() {
        return getBoolean("core.reset.smsdata", true);
    }

    public boolean isResetVoiceData() {
        return getBoolean("core.reset.voicedata", true);
    }

    public boolean isResetQosTrace() {
        return getBoolean("core.reset.qostrace", true);
    }

    public boolean isResetConnectionSetup() {
        return getBoolean("core.reset.connectionsetup", true);
    }

    public boolean isResetSpeedTestHistory() {
        return getBoolean("core.reset.speedtesthistory", true);
    }

    public boolean isResetScheduledTasks() {
        return getBoolean("core.reset.scheduledtasks", true);
    }

    public boolean isResetFeedbackTickets() {
        return getBoolean("core.reset.feedbacktickets", true);
    }

    public boolean isResetFaceTime() {
        return getBoolean("core.reset.facetime", true);
    }

    public boolean isResetBattery() {
        return getBoolean("core.reset.battery", true);
    }

    public boolean isResetRattTrace() {
        return getBoolean("core.reset.rattrace", true);
    }

    public boolean isResetSignalStrength() {
        return getBoolean("core.reset.signalstrength", true);
    }

    /**
     * Falls back to an empty array, never null, when the key was not loaded.
     */
    public String[] getTransPkgs() {
        return getStringArray("core.msg.trans.pkgs", defaultTransPkgs);
    }

    public TestConfig getStConfig() {
        return stConfig;
    }

    public String[] getSsidFilter() {
        return getStringArray("core.wifi.ssid.filter", defaultSsidFilter);
    }

    public String getSsidMask() {
        return getString("core.wifi.ssid.mask", "");
    }

    /**
     * Zips the keys, values and value types into triples {key, value, type}. Three arrays of
     * length 2 give two triples, while any empty array or a length mismatch such as 2/2/1 yields
     * an empty list.
     */
    public List<String[]> getResetPrefs() {

        final String[] resetPrefsKeys = getStringArray("core.reset.prefs.keys", defaultPrefsKeys);
        final String[] resetPrefsValue = getStringArray("core.reset.prefs.values", defaultPrefsValues);
        final String[] resetPrefsValueType = getStringArray("core.reset.prefs.valuetypes",
                defaultPrefsValueTypes);

        final List<String[]> resetPrefs = new ArrayList<>();

        if (resetPrefsKeys.length > 0 && resetPrefsValue.length > 0 && resetPrefsValueType.length > 0
                && resetPrefsKeys.length == resetPrefsValue.length
                && resetPrefsKeys.length == resetPrefsValueType.length) {
            for (int i = 0; i < resetPrefsKeys.length; i++) {
                final String[] data = {resetPrefsKeys[i], resetPrefsValue[i],
                        resetPrefsValueType[i]};
                resetPrefs.add(data);
            }
        }

        return resetPrefs;
    }

    /**
     * Falls back to the static defaultProcFlag.
     */
    public boolean isProc() {
        return getBoolean("core.flag.proc", defaultProcFlag);
    }

    public boolean isWifiCap() {
        return getBoolean("core.wifi.cap", false);
    }

    /**
     * Fixed constant, not taken from the loaded configuration.
     */
    public static String getBuildVersion() {
        return "5.1.0-20181212-112806_cb21b5";
    }

    /**
     * Always 850, regardless of any loaded "core.app.vcode" value.
     */
    @Override
    public int getVersionCode() {
        return 850;
    }

    /**
     * Always "5.1.0", regardless of any loaded "core.app.ver" value.
     */
    @Override
    public String getVersionName() {
        return "5.1.0";
    }
}
