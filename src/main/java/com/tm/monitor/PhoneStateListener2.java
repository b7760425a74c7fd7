package com.tm.monitor;

import com.tm.roaming.RoamingDetector.RoamingState;

/**
 * RoamingNotifier calls this only when the state differs from its previous value.
 */
public interface PhoneStateListener2
{
	void onRoamingStateChanged(RoamingState roamingState);
}
