package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * Listener interface for a requests using {@link NetPerformData}.
 */
public interface DataRequestListener {

    /**
     * Notifies the listener about the completed request.
     *
     * @param usageMap map containing date timestamps in millisec as keys and the requested values
     */
    void onRequestFinished(TreeMap<Long, Long> usageMap);
}
