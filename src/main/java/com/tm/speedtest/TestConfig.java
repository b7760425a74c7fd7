package com.tm.speedtest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.common.DataCodec;
import com.tm.common.PropertyBag;
import com.tm.config.TMCoreMediator;

/**
 * Settings of a speed test: which tasks run, the servers, the transfer limits and paths, and the
 * options of the single stages. CoreConfig loads them from the "core.st.config" object of the SDK
 * configuration; the automatic test's SpeedTestConfig extends them. The keys below are also the
 * JSON keys, and switches are JSON numbers (1 on, 0 off) as everywhere in the configuration.
 */
public class TestConfig extends PropertyBag {

    // task switches; without a stored value they follow TASK_DEFAULT
    private static final String TASK_DEFAULT = "core.st.task.default";
    private static final String DOWNLOAD = "core.st.dl";
    private static final String UPLOAD = "core.st.ul";
    private static final String PING_HTTP = "core.st.ping.http";
    private static final String PING = "core.st.ping";
    private static final String WEB_PAGE = "core.st.webpage";
    private static final String WEB_DOWNLOAD = "core.st.web";

    private static final String QUALITY = "core.st.video";
    private static final String REPEAT_PING = "core.st.ping.repeat";
    private static final String JAVASCRIPT = "core.st.web.js";
    private static final String NEXT_TASK = "core.st.next";
    private static final String START_ALLOWED = "core.st.start";
    private static final String LOCATION = "core.st.loc";
    private static final String NETWORK_CHECK_OFF = "core.st.netcheck.off";
    private static final String ROUTER_PROBE = "core.st.router";
    private static final String RESULT_UPLOAD = "core.st.result.upload";
    private static final String SKIP_SAMPLE_CHECK = "core.st.web.samplecheck.off";
    private static final String SEND_RESULT = "core.st.result.send";
    private static final String REMOTE_FETCH = "core.st.video.remote";

    private static final String CALCULATION = "core.st.tput.calc";
    private static final String DOWNLOAD_CONNECTIONS = "core.st.dl.conn";
    private static final String UPLOAD_CONNECTIONS = "core.st.ul.conn";
    private static final String DOWNLOAD_MAX_WIFI = "core.st.dl.max.wifi";
    private static final String DOWNLOAD_MAX_4G = "core.st.dl.max.4g";
    private static final String DOWNLOAD_MAX_OTHER = "core.st.dl.max.other";
    private static final String UPLOAD_MAX_WIFI = "core.st.ul.max.wifi";
    private static final String UPLOAD_MAX_4G = "core.st.ul.max.4g";
    private static final String UPLOAD_MAX_OTHER = "core.st.ul.max.other";
    private static final String UPLOAD_MIN = "core.st.ul.min";
    private static final String PING_MIN = "core.st.ping.min";
    private static final String WEB_MIN = "core.st.web.min";
    private static final String VIDEO_MIN = "core.st.video.min";
    private static final String VIDEO_TIMEOUT = "core.st.video.timeout";
    private static final String CONFIG_RESULT = "core.st.cfg.res";
    private static final String HISTORY_LIMIT = "core.st.history.limit";
    private static final String TEST_DURATION = "core.st.dur";

    private static final String PING_OPTIONS = "core.st.ping.opt";
    private static final String PING_SERVER = "core.st.ping.url";
    private static final String DOWNLOAD_PATH_WIFI = "core.st.dl.path.wifi";
    private static final String DOWNLOAD_PATH_4G = "core.st.dl.path.4g";
    private static final String DOWNLOAD_PATH_OTHER = "core.st.dl.path.other";
    private static final String CUSTOM_PAGE = "core.st.web.page";
    private static final String VIDEO_URL = "core.st.video.url";
    private static final String VIDEO_BACKUP_URL = "core.st.video.backup";
    private static final String CONFIG_KEY = "core.st.cfg.key";

    private static final String SERVERS = "core.st.servers";
    private static final String PAGE_PATHS = "core.st.web.paths";

    private static final List<String> tasks = Arrays.asList(DOWNLOAD, UPLOAD, PING_HTTP, PING, WEB_PAGE, WEB_DOWNLOAD);

    /**
     * Every key with its default; the type of the default is the type of the setting. The tasks'
     * entries give only their type.
     */
    private static final Map<String, Object> defaults = new LinkedHashMap<>();

    static {
        defaults.put(TASK_DEFAULT, true);
        defaults.put(DOWNLOAD, true);
        defaults.put(UPLOAD, true);
        defaults.put(PING_HTTP, true);
        defaults.put(PING, true);
        defaults.put(WEB_PAGE, true);
        defaults.put(WEB_DOWNLOAD, true);

        defaults.put(QUALITY, false);
        defaults.put(REPEAT_PING, false);
        defaults.put(JAVASCRIPT, true);
        defaults.put(NEXT_TASK, false);
        defaults.put(START_ALLOWED, true);
        defaults.put(LOCATION, false);
        defaults.put(NETWORK_CHECK_OFF, false);
        defaults.put(ROUTER_PROBE, false);
        defaults.put(RESULT_UPLOAD, true);
        defaults.put(SKIP_SAMPLE_CHECK, false);
        defaults.put(SEND_RESULT, true);
        defaults.put(REMOTE_FETCH, false);

        defaults.put(CALCULATION, 0);
        defaults.put(DOWNLOAD_CONNECTIONS, 2);
        defaults.put(UPLOAD_CONNECTIONS, 2);
        defaults.put(DOWNLOAD_MAX_WIFI, 50);
        defaults.put(DOWNLOAD_MAX_4G, 25);
        defaults.put(DOWNLOAD_MAX_OTHER, 5);
        defaults.put(UPLOAD_MAX_WIFI, 20);
        defaults.put(UPLOAD_MAX_4G, 10);
        defaults.put(UPLOAD_MAX_OTHER, 2);
        defaults.put(UPLOAD_MIN, 0);
        defaults.put(PING_MIN, 0);
        defaults.put(WEB_MIN, 0);
        defaults.put(VIDEO_MIN, 0);
        defaults.put(VIDEO_TIMEOUT, 0);
        defaults.put(CONFIG_RESULT, 0);
        defaults.put(HISTORY_LIMIT, 100);
        defaults.put(TEST_DURATION, 60000);

        defaults.put(PING_OPTIONS, "-c 5");
        defaults.put(PING_SERVER, "");
        defaults.put(DOWNLOAD_PATH_WIFI, "/testfolder/download_wifi.bin");
        defaults.put(DOWNLOAD_PATH_4G, "/testfolder/download_4g.bin");
        defaults.put(DOWNLOAD_PATH_OTHER, "/testfolder/download.bin");
        defaults.put(CUSTOM_PAGE, "");
        defaults.put(VIDEO_URL, "");
        defaults.put(VIDEO_BACKUP_URL, "");
        defaults.put(CONFIG_KEY, "");

        defaults.put(SERVERS, new String[0]);
        defaults.put(PAGE_PATHS, new String[0]);
    }

    /**
     * Applies the keys present in the object, converted to the type of their setting; keys of no
     * setting are left to subclasses. A value of the wrong type is reported and ends the load, the
     * keys applied before it stay.
     */
    public void loadFromJson(JSONObject rootObj) {
        if (rootObj == null) {
            return;
        }
        try {
            for (Iterator<String> keys = rootObj.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final Object type = defaults.get(key);
                if (type instanceof Boolean) {
                    put(key, rootObj.getInt(key) != 0);
                } else if (type instanceof Integer) {
                    put(key, rootObj.getInt(key));
                } else if (type instanceof String) {
                    put(key, rootObj.getString(key));
                } else if (type instanceof String[]) {
                    put(key, DataCodec.getStringArray(rootObj, key, (String[]) type));
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * All settings with their current values, in the form loadFromJson reads.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> setting : defaults.entrySet()) {
                final String key = setting.getKey();
                final Object type = setting.getValue();
                if (type instanceof Boolean) {
                    json.put(key, flag(key) ? 1 : 0);
                } else if (type instanceof Integer) {
                    json.put(key, number(key));
                } else if (type instanceof String) {
                    json.put(key, text(key));
                } else {
                    json.put(key, DataCodec.toJsonArray(list(key)));
                }
            }
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
        return json;
    }

    /**
     * "automatic" for the scheduled tests of SpeedTestConfig, "manual" for tests an app starts.
     */
    public String getType() {
        return "manual";
    }

    /** A switch: its stored value, else its default, which for the tasks is the task default. */
    private boolean flag(String key) {
        return getBoolean(key, tasks.contains(key) ? getBoolean(TASK_DEFAULT, true) : (Boolean) defaults.get(key));
    }

    private int number(String key) {
        return getInt(key, (Integer) defaults.get(key));
    }

    private String text(String key) {
        return getString(key, (String) defaults.get(key));
    }

    private String[] list(String key) {
        return getStringArray(key, (String[]) defaults.get(key));
    }

    /** Sets whether the tasks without a switch of their own run. */
    public void setEnabledByDefault(boolean enabled) {
        put(TASK_DEFAULT, enabled);
    }

    public boolean isDownloadEnabled() {
        return flag(DOWNLOAD);
    }

    public void setDownloadEnabled(boolean enabled) {
        put(DOWNLOAD, enabled);
    }

    public boolean isUploadEnabled() {
        return flag(UPLOAD);
    }

    public void setUploadEnabled(boolean enabled) {
        put(UPLOAD, enabled);
    }

    public boolean isPingHttpEnabled() {
        return flag(PING_HTTP);
    }

    public void setPingHttpEnabled(boolean enabled) {
        put(PING_HTTP, enabled);
    }

    /** ICMP ping (and the Wi-Fi warm-up before it). */
    public boolean isPingEnabled() {
        return flag(PING);
    }

    public void setPingEnabled(boolean enabled) {
        put(PING, enabled);
    }

    /** The website task of SpeedTest, which loads the page in the listener's WebView. */
    public boolean isWebPageTestEnabled() {
        return flag(WEB_PAGE);
    }

    public void setWebPageTestEnabled(boolean enabled) {
        put(WEB_PAGE, enabled);
    }

    /** The controller's web stage, which times the page load. */
    public boolean isWebDownloadEnabled() {
        return flag(WEB_DOWNLOAD);
    }

    public void setWebDownloadEnabled(boolean enabled) {
        put(WEB_DOWNLOAD, enabled);
    }

    /** The video stage. */
    public boolean isQualityTestEnabled() {
        return flag(QUALITY);
    }

    public boolean isRepeatPingEnabled() {
        return flag(REPEAT_PING);
    }

    public boolean isJavaScriptEnabled() {
        return flag(JAVASCRIPT);
    }

    public boolean isNextTaskEnabled() {
        return flag(NEXT_TASK);
    }

    public boolean isStartAllowed() {
        return flag(START_ALLOWED);
    }

    /** Location feedback from the quality server at the end of the test. */
    public boolean isLocationEnabled() {
        return flag(LOCATION);
    }

    /** Runs the test while roaming too. */
    public boolean isNetworkCheckDisabled() {
        return flag(NETWORK_CHECK_OFF);
    }

    public boolean isRouterProbeEnabled() {
        return flag(ROUTER_PROBE);
    }

    /** Keeps the result in the speed-test history. */
    public boolean isResultUploadEnabled() {
        return flag(RESULT_UPLOAD);
    }

    /** Runs the web stage whatever the measured throughput. */
    public boolean isSkipSampleCheck() {
        return flag(SKIP_SAMPLE_CHECK);
    }

    /** Ends the test at the first failed transfer or ping. */
    public boolean isSendResultEnabled() {
        return flag(SEND_RESULT);
    }

    /** The video URL names a media description to fetch rather than the media itself. */
    public boolean isRemoteFetch() {
        return flag(REMOTE_FETCH);
    }

    /** Code of a {@link com.ixvoza.netperform.speedtest.ThroughputCalculationMethod}. */
    public int getCalculationMethod() {
        return number(CALCULATION);
    }

    public void setCalculationMethod(int method) {
        put(CALCULATION, method);
    }

    /** Parallel download connections. */
    public int getDownloadConnections() {
        return number(DOWNLOAD_CONNECTIONS);
    }

    /** Parallel upload connections. */
    public int getUploadConnections() {
        return number(UPLOAD_CONNECTIONS);
    }

    public int getDownloadMaxMbWifi() {
        return number(DOWNLOAD_MAX_WIFI);
    }

    public int getDownloadMaxMb4G() {
        return number(DOWNLOAD_MAX_4G);
    }

    public int getDownloadMaxMbOther() {
        return number(DOWNLOAD_MAX_OTHER);
    }

    public int getUploadMaxMbWifi() {
        return number(UPLOAD_MAX_WIFI);
    }

    public int getUploadMaxMb4G() {
        return number(UPLOAD_MAX_4G);
    }

    public int getUploadMaxMbOther() {
        return number(UPLOAD_MAX_OTHER);
    }

    /**
     * The upload runs only while the last download (kbit/s, at most two hours old) was above this;
     * 0 or less: always. The three getters below do the same for their stages.
     */
    public int getUploadMin() {
        return number(UPLOAD_MIN);
    }

    public int getPingMin() {
        return number(PING_MIN);
    }

    public int getWebMin() {
        return number(WEB_MIN);
    }

    public int getVideoMin() {
        return number(VIDEO_MIN);
    }

    /** Timeout of the video stage in ms; 0 or less keeps the stage's own. */
    public int getTimeoutMs() {
        return number(VIDEO_TIMEOUT);
    }

    /** Reported with the video stage as "cfgres". */
    public int getConfigResult() {
        return number(CONFIG_RESULT);
    }

    /** Number of results the speed-test history keeps. */
    public int getSpeedtestLimit() {
        return number(HISTORY_LIMIT);
    }

    /** Expected duration of a whole test, in ms. */
    public long getTestDurationMillis() {
        return number(TEST_DURATION);
    }

    /** Options of the system ping command. */
    public String getPingOptions() {
        return text(PING_OPTIONS);
    }

    /** URL of the ping server when the server list gives none. */
    public String getPingServerUrl() {
        return text(PING_SERVER);
    }

    public String getDownloadPathWifi() {
        return text(DOWNLOAD_PATH_WIFI);
    }

    public String getDownloadPath4G() {
        return text(DOWNLOAD_PATH_4G);
    }

    public String getDownloadPathOther() {
        return text(DOWNLOAD_PATH_OTHER);
    }

    public boolean hasCustomTestPage() {
        return getCustomTestPage().length() > 0;
    }

    /** A full URL that replaces the website server's test page. */
    public String getCustomTestPage() {
        return text(CUSTOM_PAGE);
    }

    /** Paths of test pages on the website server; the first is loaded. */
    public String[] getTestPagePaths() {
        return list(PAGE_PATHS);
    }

    public String getVideoUrl() {
        return text(VIDEO_URL);
    }

    public String getBackupUrl() {
        return text(VIDEO_BACKUP_URL);
    }

    public String getConfigKey() {
        return text(CONFIG_KEY);
    }

    /** Servers used until the server list is fetched, "id;url;count;label" each. */
    public String[] getServerUrls() {
        return list(SERVERS);
    }
}
