package com.tm.wifi;

import android.os.Build;

import com.tm.x.usage.UsageTracker;

/**
 * Factory for creating a WifiStats instance depending on the SDK version.
 */
public class WifiStatsFactory {

    /**
     * Creates a WifiStats instance. From SDK 23 on a TrafficSourceImpl is used as traffic source,
     * below that the given UsageTracker.
     *
     * @param usageTracker traffic source used if Build.VERSION.SDK_INT < 23.
     *
     * @return WifiStats instance.
     */
    public static WifiStats create(UsageTracker usageTracker){
        WifiStats wifiStats;
        // SDK 23 is Android M, matching the TargetApi on TrafficSourceImpl.getReceivedBytes.
        if (Build.VERSION.SDK_INT >= 23) {
            // getInstance keeps an existing singleton and only swaps its traffic source, so each
            // call here replaces the source of the shared instance.
            wifiStats = WifiStats.getInstance(new TrafficSourceImpl());
        } else {
            wifiStats = WifiStats.getInstance(usageTracker);
        }
        return wifiStats;
    }
}
