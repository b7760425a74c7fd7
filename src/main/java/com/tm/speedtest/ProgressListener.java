package com.tm.speedtest;

import android.os.Bundle;

/**
 * Receives the progress of a {@link SpeedTestController}: every message the controller handles is
 * passed on with its code, a progress value and the measures in the bundle ("INSTANT_MEASURE",
 * "AVERAGE_MEASURE", "CANCEL_REASON").
 */
public interface ProgressListener {

    /**
     * what is the code of the handled message, and which bundle keys are present depends on it.
     */
    void onProgress(int what, int value, Bundle data);
}
