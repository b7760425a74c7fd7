/*
 * Receives the new roaming state each time RoamingNotifier detects a change.
 */
package com.tm.monitor;

import com.tm.roaming.RoamingDetector.RoamingState;

public interface RoamingStateListener
{
	void onRoamingStateChanged(RoamingState roamingState);
}
