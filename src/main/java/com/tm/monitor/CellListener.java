/*
 * Receives telephony ServiceState changes, as ServiceStateNotifier relays them.
 */
package com.tm.monitor;

import android.telephony.ServiceState;

public interface CellListener
{
	void onServiceStateChanged(ServiceState serviceState);
}
