package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * Callback for a battery usage request; the map is keyed and ordered by timestamp.
 */
public interface BatteryRequestListener {

    /**
     * Notifies about completed request.
     *
     * @param usages A map mapping timestamps to battery usage infos.
     */
    void onRequestFinished(TreeMap<Long, BatteryUsageInfo> usages);
}
