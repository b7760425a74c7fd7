package com.ixvoza.netperform.speedtest;

import android.content.Context;

import com.tm.speedtest.TestConfig;

/**
 * A builder for creating a {@link SpeedTest} instance.
 */
public class SpeedTestBuilder {
    private final Context context;
    private final SpeedTestListener listener;
    private final TestConfig config;

    /**
     * Creates a {@link SpeedTestBuilder} instance with a {@link Context}, as well as a
     * {@link SpeedTestListener} for forwarding and handling events within the SpeedTest execution.
     *
     * @param context  A valid Android application {@link Context}.
     * @param listener A {@link SpeedTestListener} instance.
     * @throws IllegalArgumentException when context or listener is {@code null}.
     */
    public SpeedTestBuilder(Context context, SpeedTestListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter context must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Parameter listener must not be null.");
        }

        this.context = context;
        this.listener = listener;

        // The builder changes the shared default config from SpeedTestController directly, so its
        // setters affect that config object, not a copy.
        this.config = PerformanceTest.getDefaultConfig();

        applyDefaults();
    }

    /**
     * Builds an instance of {@link SpeedTest}, that can be used to execute the test.
     *
     * @return A valid {@link SpeedTest} instance.
     * @throws NullPointerException when context, listener or the test configuration is {@code null}.
     */
    public SpeedTest build() {

        // The constructor already rejects a null context or listener; only config, which comes
        // from the controller, can still be null here.
        if (context == null) {
            throw new NullPointerException("Invalid null object: 'context'.");
        }

        if (listener == null) {
            throw new NullPointerException("Invalid null object: 'listener'.");
        }

        if (config == null) {
            throw new NullPointerException("Invalid null object: 'stConfig'.");
        }

        return new SpeedTest(context, listener, config);
    }

    public ThroughputCalculationMethod getSpeedTestThroughputCalculationMethod() {
        return ThroughputCalculationMethod.fromInteger(config.getCalculationMethod());
    }


    /**
     * A null method causes a NullPointerException here.
     */
    public void setSpeedTestThroughputCalculationMethod(ThroughputCalculationMethod method) {
        config.setCalculationMethod(method.toInteger());
    }


    /**
     * @return true if the download task is enabled, false otherwise.
     */
    public boolean isDownloadEnabled() {
        return config.isDownloadEnabled();
    }


    /**
     * Enables or disables the download task execution.
     *
     * @param enabled true to enable the task, false to disable.
     */
    public void setDownloadEnabled(boolean enabled) {
        config.setDownloadEnabled(enabled);
    }


    /**
     * @return true if the upload task is enabled, false otherwise.
     */
    public boolean isUploadEnabled() {
        return config.isUploadEnabled();
    }


    /**
     * Enables or disables the upload task execution.
     *
     * @param enabled true to enable the task, false to disable.
     */
    public void setUploadEnabled(boolean enabled) {
        config.setUploadEnabled(enabled);
    }


    /**
     * @return true if the http ping task is enabled, false otherwise.
     */
    public boolean isPingHttpEnabled() {
        return config.isPingHttpEnabled();
    }


    /**
     * Enables or disables the http ping task execution.
     *
     * @param enabled true to enable the task, false to disable.
     */
    public void setPingHttpEnabled(boolean enabled) {
        config.setPingHttpEnabled(enabled);
    }


    /**
     * @return true if the icmp ping task is enabled, false otherwise.
     */
    public boolean isPingIcmpEnabled() {
        return config.isPingEnabled();
    }


    /**
     * Enables or disables the icmp ping task execution.
     *
     * @param enabled true to enable the task, false to disable.
     */
    public void setPingIcmpEnabled(boolean enabled) {
        config.setPingEnabled(enabled);
    }


    /**
     * @return true if the website task is enabled, false otherwise.
     */
    public boolean isWebPageTestEnabled() {
        return config.isWebPageTestEnabled();
    }


    /**
     * Enables or disables the website task execution.
     *
     * @param enabled true to enable the task, false to disable.
     */
    public void setWebPageTestEnabled(boolean enabled) {
        // Both website flags on the config are kept equal.
        config.setWebPageTestEnabled(enabled);
        config.setWebDownloadEnabled(enabled);
    }

    /**
     * New builders start with the config's enabled-by-default flag cleared.
     */
    private void applyDefaults() {
        config.setEnabledByDefault(false);
    }

}
