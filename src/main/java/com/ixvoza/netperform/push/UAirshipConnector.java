/*
 * Passes Airship push data into the core SDK: updateUser stores a channel id and, after it, an
 * optional named user, and forwardPushBundle hands a push Bundle to a shared PushMessageHandler
 * when the bundle carries the SDK's push key. Both public methods do nothing and return false
 * until TMCoreMediator is initialized, and they report their result and duration through Timing,
 * also when a call inside throws. Bundle forwarding is refused as well when the SDK is remotely
 * disabled or data collection is inactive.
 */
package com.ixvoza.netperform.push;

import android.os.Bundle;

import com.tm.common.timing.Timing;
import com.tm.config.TMCoreMediator;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushIds;
import com.ixvoza.netperform.NetPerformContext;

public class UAirshipConnector {

    private static final PushMessageHandler pushForwarder = new PushMessageHandler();

    public static boolean updateUser(String channelId, String namedUser) {
        if (!TMCoreMediator.isInitialized())
            return false;
        long start = Timing.now();
        boolean res = false;
        try {
            if (channelId != null && isValidUserValue(channelId)) {
                PushIds.setChannelId(channelId);
                res = true;

                // The named user is stored only once a valid channel id has been; an invalid named
                // user is skipped silently and leaves res true.
                if (namedUser != null && isValidUserValue(namedUser)) {
                    PushIds.setNamedUser(namedUser);
                }
            }
        } catch (Throwable e) {
            // the result logged tells whether the channel id was stored before the failure
            Timing.report("UAConnector", "updateUser", "res=" + res, start, Timing.now());
            throw e;
        }
        Timing.report("UAConnector", "updateUser", "res=" + res, start, Timing.now());
        return res;
    }

    /**
     * Requires non-blank text of at most 128 characters, counted before trimming: "  a  " (5
     * chars) passes, while a 129-char id fails and updateUser returns false.
     */
    private static boolean isValidUserValue(String value) {
        return value.trim().length() > 0 && value.length() <= 128;
    }

    public static boolean forwardPushBundle(Bundle bundle) {
        if (!TMCoreMediator.isInitialized() || NetPerformContext.isDisabledRemotely())
            return false;
        long start = Timing.now();
        boolean res;
        try {
            res = doForwardPushBundle(bundle);
        } catch (Throwable e) {
            Timing.report("UAConnector", "forwardPushBundle", "res=" + false, start, Timing.now());
            throw e;
        }
        Timing.report("UAConnector", "forwardPushBundle", "res=" + res, start, Timing.now());
        return res;
    }

    static boolean doForwardPushBundle(Bundle bundle) {
        if (!NetPerformContext.isDataCollectionActive()) {
            return false;
        }

        // A null bundle is rejected here because hasPushPayload would dereference it.
        if (bundle == null || !hasPushPayload(bundle)) {
            return false;
        }

        pushForwarder.handleBundle(bundle);

        return true;
    }

    static boolean hasPushPayload(Bundle bundle) {
        try {
            // getString gives null when the key is absent, so only a present string value counts
            // as a payload.
            String payload = bundle.getString(PushMessageHandler.getPushKey());
            return payload != null;
        } catch (Exception e) {
            return false;
        }
    }
}
