package com.tm.heartbeat;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.tm.report.NetworkSender;
import com.tm.report.ReportConfig;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;

/**
 * Sends heartbeat messages and reacts to the server response; one instance reuses a single
 * ReportConfig for every message it sends.
 */
public class HeartBeatSender implements ReportListener {

    private HeartBeatState state;
    private ReportConfig request;

    HeartBeatSender(HeartBeatState state) {
        this.state = state;
        // The request forces no session header and has an empty payload; each send only changes
        // the type and the session prefix, the heartbeat record sent in front of the payload.
        this.request = new ReportConfig(this).asDebug().setForceSessionId(false).setPayload("");
    }

    void sendHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send heartbeat");
        request.setType(ReportConfig.MessageType.HEART_BEAT_ACTIVE)
                .setSessionPrefix(state.describe());
        NetworkSender.sendInBackground(request);
    }

    void sendInitialHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send initial heartbeat");
        request.setType(ReportConfig.MessageType.HEART_BEAT_ON)
                .setSessionPrefix(state.describe());
        NetworkSender.sendInBackground(request);
    }

    void sendDeactivationHeartBeat() {
        Logger.logInfo("RO.HeartBeat", "send deactivation heartbeat");
        request.setType(ReportConfig.MessageType.HEART_BEAT_OFF)
                .setSessionPrefix(state.describe());
        NetworkSender.sendInBackground(request);
    }

    @Override
    public void onTransmissionFailed(ServerResult result) {}

    @Override
    public void onTransmissionSuccess(ServerResult result) {
        // remember the time and the response of this transmission
        state.lastTransmissionTs = SystemInfo.getCurrentTimeMillis();
        if (result.hasJson()) {
            state.lastTransmissionResponse = result.getJson().toString();
        }
        // Saved before any deactivation below, so the recorded response survives even if the mode
        // changes next.
        HeartBeatStore.saveState(state);


        // A JSON response without a config key deactivates only ACTIVE_MODE; strict mode and
        // responses without JSON are left alone.
        if (result.hasJson() && !result.getJson().has("config")) {
            // response carries no config while in active mode, turn ourself off
            if (state.mode == HeartBeatMonitor.HeartBeatMode.ACTIVE_MODE) {
                // Stores activation code 0; stopIfDeactivated later treats 0 in ACTIVE_MODE as a
                // deactivation.
                HeartBeatMonitor.applyActivation(false, 0);
                TMCoreMediator.getStateController().deactivate();
            }
        }
    }

    @Override
    public void onTaskDefReceived(long taskDefId) {
        Logger.logInfo("RO.HeartBeat", "HeartBeat: onTaskDefResponse - " + taskDefId);
    }

    @Override
    public void onConfigReceived(long configId) {
        Logger.logInfo("RO.HeartBeat", "HeartBeat: onConfigResponse - " + configId);
        // Only the deactivation code acts here; any other config id is just logged.
        if (HeartBeatMonitor.isDeactivationCode(configId)) {
            // we have a deactivate command
            HeartBeatMonitor.applyActivation(false, configId);
            TMCoreMediator.getStateController().deactivate();
        }
    }

    @Override
    public void onTransmissionStart(ServerResult result) {}
}
