/*
 * Passes Firebase Cloud Messaging data into the core SDK: updateInstanceId stores a non-empty
 * instance id, and forwardRemoteMessageData hands a message map to one shared PushMessageHandler
 * when it contains the SDK's push key. Both public methods return false without work until
 * TMCoreMediator is initialized, time their inner call with Timing, and still report when the
 * inner call throws, logging false before rethrowing. Message forwarding is also refused while the
 * SDK is remotely disabled or data collection is inactive.
 */
package com.ixvoza.netperform.push;

import com.tm.common.timing.Timing;
import com.tm.config.TMCoreMediator;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushIds;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

/**
 * The FCMConnector forwards the needed information from Firebase
 * to the core SDK part.
 */
public class FCMConnector {

    /**
     * Static, so every forwarded message goes through this one handler.
     */
    private static final PushMessageHandler remoteMessageForwarder = new PushMessageHandler();

    public static boolean updateInstanceId(String instanceId){
        if(!TMCoreMediator.isInitialized())
            return false;
        final long start = Timing.now();
        final boolean res;
        try {
            res = doUpdateInstanceId(instanceId);
        } catch (Throwable e) {
            Timing.report("FCMConnector", "updateInstanceId", "res=" + false, start, Timing.now());
            // Rethrown after reporting, so the caller still sees the failure.
            throw e;
        }
        Timing.report("FCMConnector", "updateInstanceId", "res=" + res, start, Timing.now());
        return res;
    }

    protected static boolean doUpdateInstanceId(String instanceId){
        // Null or empty ids leave the stored id unchanged; a whitespace-only id is still accepted.
        if(instanceId != null && !instanceId.isEmpty()) {
            PushIds.setFcmInstanceId(instanceId);
            return true;
        } else {
            return false;
        }
    }

    public static boolean forwardRemoteMessageData(Map<String, String> data){
        if(!TMCoreMediator.isInitialized() || NetPerformContext.isDisabledRemotely())
            return false;
        final long start = Timing.now();
        final boolean res;
        try {
            res = doForwardRemoteMessageData(data);
        } catch (Throwable e) {
            Timing.report("FCMConnector", "forwardRemoteMessageData", "res=" + false, start, Timing.now());
            throw e;
        }
        Timing.report("FCMConnector", "forwardRemoteMessageData", "res=" + res, start, Timing.now());
        return res;
    }

    static boolean doForwardRemoteMessageData(Map<String, String> data) {
        if(!NetPerformContext.isDataCollectionActive())
            return false;

        if(!containsNetPerformKey(data))
            return false;

        remoteMessageForwarder.handleMap(data);

        return true;
    }

    /**
     * A null map throws here and is caught, so null data is treated as lacking the key and
     * forwarding returns false.
     */
    static boolean containsNetPerformKey(Map<String, String> map){
        try {
            return map.containsKey(PushMessageHandler.getPushKey());
        } catch (Exception e){
            return false;
        }
    }
}
