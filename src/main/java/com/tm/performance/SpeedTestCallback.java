/*
 * Receives a speed test's end, with its start time and reason, or its skip.
 */
package com.tm.performance;

import com.ixvoza.netperform.speedtest.SpeedTestListener;

public interface SpeedTestCallback {

    void onFinished(long time, SpeedTestTask.CancelReason reason);

    void onSkipped(SpeedTestListener.SkipReason reason);
}
