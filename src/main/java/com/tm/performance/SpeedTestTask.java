/*
 * Wraps a speed test controller as a performance test that runs at most one pending stage per
 * execute call and relays outcomes to a callback. execute consumes pending stage values in a fixed
 * priority: the quality level first, then the index, then the count. Once none of them remains,
 * execute stops the engine. cancel and execute share the engineStopped flag, so only the first of
 * them to run issues stopTest or cancelWithReason.
 */
package com.tm.performance;

import android.os.Handler;

import com.tm.network.NetworkUtil;
import com.tm.speedtest.SpeedTestController;
import com.ixvoza.netperform.speedtest.PerformanceTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public class SpeedTestTask extends PerformanceTest implements Handler.Callback {


    /**
     * Quality levels with an int code: UNKNOWN is -1 and the rest rise from LD at 0 to UHD_4K at
     * 5, so getValue results can be compared numerically.
     */
    public enum VideoQuality {
        UNKNOWN(-1),
        LD(0),
        SD(1),
        HD(2),
        HD_2K(3),
        QHD(4),
        UHD_4K(5);

        private final int value;

        VideoQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reason passed to SpeedTestCallback.onFinished; cancel in this class reports only
     * CANCELED_BY_USER.
     */
    public enum CancelReason {
        CANCELED_BY_USER,
        CANCELED_TIMEOUT,
        CANCELED_ERROR
    }

    private SpeedTestController engine;
    private SpeedTestCallback callback;
    private boolean engineStopped;
    /**
     * Pending stage values, where a negative value means nothing is pending; execute sets each to
     * -1 once it has run that stage.
     */
    private int pendingCount;
    private int pendingIndex;
    private int pendingQualityLevel;

    protected SpeedTestTask() {
        super(null, null);
    }

    /**
     * Always cancels and unregisters from the engine, then reports CANCELED_BY_USER with the
     * engine's start time. callback is cleared afterwards, so a later cancel or skip does not
     * notify it again.
     */
    @Override
    public void cancel() {
        super.cancel();

        engine.cancel();
        engine.unregisterListener();

        if (callback != null) {
            callback.onFinished(engine.getTestStartTime(), CancelReason.CANCELED_BY_USER);
        }
        callback = null;

        // engineStopped guards against reporting a cancel reason to the engine twice, and against
        // stopping a test that was already cancelled.
        if (hasPermissions()) {
            if (!engineStopped) {
                engine.cancelWithReason(SpeedTestListener.CancelReason.CANCELED_BY_USER);
            }
            engineStopped = true;
        }
    }


    @Override
    protected void notifyNotStarted(SpeedTestListener.SkipReason reason) {
        if (callback != null) {
            callback.onSkipped(reason);
        }
    }

    /**
     * Runs at most one stage per call. Each branch returns right after clearing its pending value,
     * so the next call moves on to the next pending value and, when none is left, to stopTest.
     */
    @Override
    protected void execute() {
        super.execute();

        if(pendingQualityLevel >=0) {
            if(NetworkUtil.isNetworkConnected()) {
                engine.runStage(pendingQualityLevel);
            } else {
                // The pending quality level is still cleared below, so a skipped stage is not
                // retried on the next call.
                notifyNotStarted(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }
            pendingQualityLevel = -1;
            return;
        }

        // run the remaining pending stages before stopping the test
        if(pendingIndex >=0) {
            engine.runStage(pendingIndex);
            pendingIndex = -1;
            return;
        }
        // Unlike the other two values, pendingCount must be strictly positive; a count of 0 falls
        // through to stopping the test.
        if(pendingCount >0) {
            engine.runStage(pendingCount);
            pendingCount = -1;
            return;
        }

        // Once engineStopped is set, further calls end here without stopping the engine again.
        if (!engineStopped) {
            engine.stopTest();
        }
        engineStopped = true;
    }
}
