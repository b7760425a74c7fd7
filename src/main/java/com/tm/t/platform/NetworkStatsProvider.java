/*
 * Queries network usage statistics by network type and subscriber for a time range, either as a
 * summary or as detailed buckets.
 */
package com.tm.t.platform;

import android.app.usage.NetworkStats;
import android.os.RemoteException;

public interface NetworkStatsProvider {

    /**
     * Declares SecurityException and RemoteException, so callers must handle a missing permission
     * or a failed system-service call.
     */
    NetworkStats querySummary(int networkType, String subscriberId, long startTimeMs, long endTimeMs) throws SecurityException, RemoteException;

    NetworkStats queryDetails(int networkType, String subscriberId, long startTimeMs, long endTimeMs) throws SecurityException, RemoteException;
}
