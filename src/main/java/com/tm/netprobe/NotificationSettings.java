package com.tm.netprobe;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores notification settings and parses them from a JSON response.
 */
public class NotificationSettings {

    private boolean mobileEnabled = false;

    private boolean wifiEnabled = false;

    private String wifiSettings;

    private String mobileSettings;

    /**
     * Parses the notification settings. Extract settings from the JSONObject and sets them to this object.
     *
     * @param jsonSettings settings to be parsed
     */
    public void parseSettings(JSONObject jsonSettings) {
        if (jsonSettings == null) {
            return;
        }

        // Order matters: notification_all sets both, then the wifi and mobile sections override
        // their own values.
        try {
            if (jsonSettings.has("notification_all")) {
                JSONObject all = jsonSettings.getJSONObject("notification_all");

                if (all.has("enabled")) {
                    // Only a positive "enabled" value turns a setting on; missing or non-numeric
                    // gives false.
                    mobileEnabled = all.optInt("enabled", 0) > 0;

                    wifiEnabled = all.optInt("enabled", 0) > 0;
                }

                // set received setting
                mobileSettings = all.toString();

                wifiSettings = all.toString();
            }

            if (jsonSettings.has("notification_wifi")) {
                JSONObject wifi = jsonSettings.getJSONObject("notification_wifi");

                if (wifi.has("enabled")) {
                    wifiEnabled = wifi.optInt("enabled", 0) > 0;
                }

                // set received setting
                wifiSettings = wifi.toString();
            }

            if (jsonSettings.has("notification_mobile")) {
                JSONObject mobile = jsonSettings.getJSONObject("notification_mobile");

                if (mobile.has("enabled")) {
                    mobileEnabled = mobile.optInt("enabled", 0) > 0;
                }

                // set received setting
                mobileSettings = mobile.toString();
            }

        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
    }

}
