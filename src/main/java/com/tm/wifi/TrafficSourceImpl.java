/*
 * Reports Wi-Fi received and sent bytes for the window between two refreshes, read from
 * DataUsageReader.wifiUsage. A paired read shares one sample: the first getter refreshes and marks
 * the other direction pending, so the second getter returns the same sample without refreshing.
 * Example: a refresh at 1000 ms followed by getReceivedBytes at 6000 ms fetches usage for 1000 to
 * 6000, and the following getSentBytes reuses it.
 */
package com.tm.wifi;

import android.annotation.TargetApi;
import android.os.Build;

import com.tm.network.SystemInfo;
import com.tm.x.usage.DataUsageReader;

public class TrafficSourceImpl implements TrafficSource {

    private long lastTime = -1;

    private DataUsageReader.UsageBucket sample;

    private DataUsageReader store;

    private boolean rxPending;

    private boolean txPending;

    TrafficSourceImpl() {
        sample = DataUsageReader.UsageBucket.empty();

        store = new DataUsageReader();
        // The first refresh only records lastTime, since there is no earlier time to measure from,
        // and leaves both pending flags false.
        refresh();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public long getReceivedBytes() {
        if (!rxPending) {
            refresh();
        }
        rxPending = false;
        return sample.getRxBytes();
    }

    @Override
    public long getSentBytes() {
        if (!txPending) {
            refresh();
        }
        txPending = false;
        return sample.getTxBytes();
    }

    private void refresh() {
        long now = SystemInfo.getCurrentTimeMillis();
        if (lastTime >= 0) {
            DataUsageReader.UsageBucket fetchedSample = store.wifiUsage(lastTime, now);
            // A null fetch keeps the previous sample, so the getters then repeat the last window's
            // values.
            if (fetchedSample != null) {
                sample = fetchedSample;
            }
            rxPending = true;
            txPending = true;
        }
        lastTime = now;
    }

}
