/*
 * Holds the heartbeat timestamps, last response and mode; describe renders them as a versioned
 * hb{...} record, with the mode as ordinal and the response Base64-encoded.
 */
package com.tm.heartbeat;

import android.util.Base64;

class HeartBeatState {

    long activationTs = 0;
    long deactivationTs = 0;
    long lastTransmissionTs = 0;
    String lastTransmissionResponse = "";
    HeartBeatMonitor.HeartBeatMode mode = HeartBeatMonitor.HeartBeatMode.INACTIVE;

    String describe() {
        final int VERSION = 1;
        return "hb{v{"+VERSION+"}state{" + mode.ordinal() + "}aTs{" + activationTs + "}deATs{" + deactivationTs + "}lTransTs{" + lastTransmissionTs + "}lTransResp{" + Base64.encodeToString(lastTransmissionResponse.getBytes(), Base64.NO_WRAP) + "}}";
    }
}
