/*
 * Callbacks for a quota crossing its hard limit or its warning threshold.
 */
package com.tm.quota;

public interface UsageListener {

    void onLimitReached(UsageLimit limit);
    void onWarningReached(UsageLimit limit);
}
