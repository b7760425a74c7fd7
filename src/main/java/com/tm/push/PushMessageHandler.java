package com.tm.push;

import android.os.Bundle;

import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.tm.report.ReportBuilder;

import java.util.Map;

/**
 * Takes the push messages meant for the SDK, which the app forwards through FCMConnector and
 * UAirshipConnector: the payload under the push key is recorded with its time of arrival, as
 * push{ts{..}msg{..}}, for the next report.
 */
public class PushMessageHandler {

    private static final String PUSH_KEY = "netperform";

    /**
     * @return the key under which a push message carries the payload for the SDK
     */
    public static String getPushKey() {
        return PUSH_KEY;
    }

    public void handleMap(Map<String, String> data) {
        handle(data.get(PUSH_KEY));
    }

    public void handleBundle(Bundle bundle) {
        handle(bundle.getString(PUSH_KEY));
    }

    private void handle(String payload) {
        TMCoreMediator core = TMCoreMediator.getInstance();
        if (core != null) {
            core.sendPayload("push", "ts{" + SystemInfo.getCurrentTimeMillis() + "}msg{"
                    + ReportBuilder.escapeBraces(payload) + "}");
        }
    }
}
