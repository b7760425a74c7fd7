/*
 * Queries per-network traffic statistics through NetworkStatsManager, which is fetched only on API
 * 23 and above and kept once it is non-null. Both queries pass their arguments through unchanged
 * and return null when the manager is unavailable. SecurityException and RemoteException from the
 * platform propagate to the caller.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.RemoteException;

import com.tm.t.platform.NetworkStatsProvider;

public class NetworkStatsWrapper implements NetworkStatsProvider {
    private Context context;
    private NetworkStatsManager networkStatsManager;

    NetworkStatsWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(23)
    private NetworkStatsManager obtainNetworkStatsManager() {
        if(networkStatsManager == null && ServiceRegistry.getSdkVersion() >= 23) {
            networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }
        return networkStatsManager;
    }


    @TargetApi(23)
    @Override
    public NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) throws RemoteException, SecurityException {
        if(obtainNetworkStatsManager() != null) {
            // querySummary aggregates each uid's usage over the whole range, while queryDetails
            // below keeps separate time buckets. Both take start and end times in epoch
            // milliseconds.
            return networkStatsManager.querySummary(networkType, subscriberId, startTime, endTime);
        } else {
            return null;
        }
    }

    @TargetApi(23)
    @Override
    public NetworkStats queryDetails(int networkType, String subscriberId, long startTime, long endTime) throws SecurityException, RemoteException {
        if(obtainNetworkStatsManager() != null) {
            return networkStatsManager.queryDetails(networkType, subscriberId, startTime, endTime);
        } else {
            return null;
        }
    }
}
