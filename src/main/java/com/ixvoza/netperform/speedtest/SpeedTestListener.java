package com.ixvoza.netperform.speedtest;

import android.webkit.WebView;

import com.ixvoza.netperform.speedtest.result.TaskResult;

/**
 * Interface definition of listener for a speed test in order to react on changes of the current test status.
 */
public interface SpeedTestListener
{

    /**
     * Reason for speed test cancellation.
     */
    public enum CancelReason
    {
        /**
         * Speed test has been canceled by the user.
         */
        CANCELED_BY_USER(0),

        /**
         * Speed test has been canceled, because the radio is not available anymore.
         */
        CANCELED_RADIO_OFF(1),

        /**
         * Speed test has been canceled, because an error occurred.
         */
        CANCELED_ERROR(2);

        /**
         * These codes are what toInteger returns and what fromInteger reads back, so they must
         * stay the same for both directions to match.
         */
        private final int code;

        CancelReason(int code)
        {
            this.code = code;
        }

        /**
         * Parses the enum into its integer-representation.
         *
         * @return The integer-representation of the {@link CancelReason}
         */
        public int toInteger()
        {
            return this.code;
        }

        /**
         * Parses the integer-representation of a {@link CancelReason} into a {@link CancelReason} enum.
         *
         * @param reason The integer-representation of a {@link CancelReason}
         *
         * @return The {@link CancelReason} enum
         */
        public static CancelReason fromInteger(int reason)
        {
            // Any unknown code, including a negative one, maps to CANCELED_ERROR, so the
            // conversion never returns null.
            switch (reason)
            {
                case 0:
                    return CANCELED_BY_USER;
                case 1:
                    return CANCELED_RADIO_OFF;
                case 2:
                // Case 2 falls through to default on purpose, so both lead to the error reason.
                default:
                    return CANCELED_ERROR;
             }
        }
    }

    /**
     * Reason for speed test skip.
     */
    public enum SkipReason
    {
        /**
         * Speed test has been skipped, because the speed test server is not available.
         */
        SERVER_NOT_AVAILABLE,

        /**
         * Speed test has been skipped, because the device is currently in roaming.
         */
        IN_ROAMING,

        /**
         * Speed test has been skipped, because the data collection is not active.
         */
        DATA_COLLECTION_INACTIVE,

        /**
         * Speed test has been skipped, because required permissions are not available.
         */
        MISSING_PERMISSIONS,

        /**
         * Speed test has been skipped, because speed tests have been deactivated remotely.
         */
        DEACTIVATED_REMOTELY,

        /**
         * Speed test has been skipped, because the network is not connected.
         */
        NETWORK_NOT_CONNECTED
    }

    /**
     * Triggered as soon as the speed test server request has started.
     */
    void onSpeedtestServerRequestDidStart();

    /**
     * Triggered as soon as the speed test server request has finished.
     */
    void onSpeedtestServerRequestDidFinish();

    /**
     * Triggered as soon as the speed test has started. Provides information about the test id.
     *
     * @param testId The test id
     */
    void onSpeedtestDidStart(String testId);

    /**
     * Triggered as soon as the speed test has finished. Provides information about the test id.
     *
     * @param testId The test id
     */
    void onSpeedtestDidFinish(String testId);

    /**
     * Triggered as soon as a speed test has been canceled. Provides information about the test id and the cancelation reason.
     *
     * @param testId The test id
     * @param reason The cancelation reason
     */
    void onSpeedtestDidCancel(String testId, CancelReason reason);

    /**
     * Triggered as soon as a speed test task has started. Provides information about the task type.
     *
     * @param taskType The speed test task
     */
    void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType);

    /**
     * Triggered while a speed test task is running. Provides information about the task type, the current value
     * and the progress.
     *
     * @param taskType      The speed test task
     * @param value         The speed test throughput value
     * @param progress      The progress of the speed test task
     */
    void onSpeedtestTask(SpeedTest.TaskType taskType, double value, double progress);

    /**
     * Triggered as soon as a speed test task has finished. Provides information about the task type and the task result.
     *
     * @param taskType The speed test task
     * @param result   The task result
     */
    void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result);

    /**
     * Triggered as soon as the speed test has been skipped, Provides information about the reason.
     *
     * @param reason   The skip reason
     */
    void onSpeedTestDidNotStart(SkipReason reason);

    /**
     * Provides a web-view in case API defines an alternate WebView while running a SpeedTest job
     *
     * @return A webview instance
     */
    WebView getWebView();
}
