package com.tm.speedtest;

import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.tm.netprobe.NotificationSettings;
import com.tm.netprobe.ValueContainer;
import com.tm.v.query.QueryResult;

/**
 * A {@link SpeedTestListener} that also gets the details a {@link SpeedTest} reports besides the
 * public callbacks; SpeedTest checks for it with instanceof.
 */
public interface ExtendedSpeedTestListener extends SpeedTestListener {

    /** The router's answer after the ICMP ping, if a router was queried. */
    void onTestInfo(QueryResult info);

    /**
     * SpeedTest checks for this interface with instanceof, so a listener that implements only
     * SpeedTestListener gets none of these extra callbacks.
     */
    void onInstantStart();

    void onInstantEnd();

    /** The data-usage notice the server list carries for the current network. */
    void showDisclaimer(NotificationSettings disclaimer);

    /** Progress of a task with both the instant and the average measure. */
    void onTaskProgress(SpeedTest.TaskType taskType, double ratio, ValueContainer measures);
}
