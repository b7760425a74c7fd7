package com.tm.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.tm.common.DateUtil;
import com.tm.common.Logger;

/**
 * Contains {@link WifiConfiguration} and {@link ScanResult} information for an access point.
 * {@link WifiAccessPointInfo} instances are constructed in a ambient manner, meaning that
 * for example configuration information can be received before scan results are received.
 */
public class WifiAccessPointInfo {
    private long time;
    private String ssid;
    private String capabilities = "";
    private String bssid;

    private WifiConfiguration configuration = null;

    /**
     * Constructs an {@link WifiAccessPointInfo}.
     *
     * @param time milliseconds of when information was collected.
     * @param bssid of an access point
     * @param ssid of an access point (Might be null if it should not be reported)
     */
    public WifiAccessPointInfo(long time, String bssid, String ssid) {
        this.time = time;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    /**
     * Sets capabilities of a {@link ScanResult}
     *
     * @param capabilities capabilities of a scan result
     */
    public void setCapabilities(String capabilities) {
        // A null value is allowed; toLogString and appendDump both skip or print null
        // capabilities.
        this.capabilities = capabilities;
    }

    /**
     * Sets a {@link WifiConfiguration}
     *
     * @param configuration the configuration
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setConfiguration(WifiConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Appends encapsulated information to a log.
     *
     * @param loggerName used for the log message
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void appendDump(String loggerName) {
        Logger.logInfo(loggerName, "WifiAccessibilityInfo:");
        Logger.logInfo(loggerName, " - Time: " + DateUtil.formatDateTime(time));
        Logger.logInfo(loggerName, " - Bssid: " + (bssid != null ? bssid : "null"));
        Logger.logInfo(loggerName, " - Ssid: " + (ssid != null ? ssid : "null"));
        Logger.logInfo(loggerName, " - Capabilities: " + (capabilities != null ? capabilities : "null"));

        if(configuration != null) {
            Logger.logInfo(loggerName, " - WifiConfiguration: ");
            Logger.logInfo(loggerName, "     + AuthAlgorithms: " + configuration.allowedAuthAlgorithms.toString());
            Logger.logInfo(loggerName, "     + GroupCiphers: " + configuration.allowedGroupCiphers.toString());
            Logger.logInfo(loggerName, "     + KeyManagement: " + configuration.allowedKeyManagement.toString());
            Logger.logInfo(loggerName, "     + PairwiseCiphers: " + configuration.allowedPairwiseCiphers.toString());
            Logger.logInfo(loggerName, "     + Protocols: " + configuration.allowedProtocols.toString());
        }
    }

    /**
     * Converts encapsulated information into a string suitable for reporting.
     *
     * @return string representation
     */
    public String toLogString() {
        // With neither identifier there is nothing to report, so an empty string is returned and
        // the caller appends nothing.
        if (bssid == null && ssid == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Format: wai{t{time}bssid{..}ssid{..}cap{..}km{..}}. Each optional part is left out when
        // null or empty, while t is always present.
        builder.append("wai");
        builder.append("{");
        builder.append("t");
        builder.append("{");
        builder.append(DateUtil.formatTimestamp(time));
        builder.append("}");

        if (bssid != null && bssid.length() > 0) {
            builder.append("bssid");
            builder.append("{");
            builder.append(bssid);
            builder.append("}");
        }
        if (ssid != null && ssid.length() > 0) {
            builder.append("ssid");
            builder.append("{");
            builder.append(ssid);
            builder.append("}");
        }
        if (capabilities != null && capabilities.length() > 0) {
            builder.append("cap");
            builder.append("{");
            builder.append(capabilities);
            builder.append("}");
        }
        // Only reported when at least one key management bit is set; size() is the BitSet bit
        // capacity.
        if(configuration != null && configuration.allowedKeyManagement != null && configuration.allowedKeyManagement.size() > 0) {
            String kmString = configuration.allowedKeyManagement.toString();
            if (kmString != null){
                // BitSet.toString gives a form such as "{1, 2}"; the braces are removed so they do
                // not clash with the report delimiters, leaving "1, 2".
                kmString = kmString.replace("{","");
                kmString = kmString.replace("}", "");

                builder.append("km");
                builder.append("{");
                builder.append(kmString);
                builder.append("}");
            }
        }

        builder.append("}");
        return builder.toString();
    }
}
