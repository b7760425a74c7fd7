/*
 * Relays telephony service-state changes to CellListeners. LISTEN_SERVICE_STATE is requested from
 * telephony while the list is non-empty.
 */
package com.tm.monitor;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.tm.common.Logger;

public class ServiceStateNotifier extends PhoneStateNotifier<CellListener>
{

	ServiceStateNotifier()
	{}

	@Override
	public void onServiceStateChanged(ServiceState serviceState)
	{
		notifyServiceState(serviceState);
	}

	protected void notifyServiceState(ServiceState serviceState)
	{
		// Every listener receives the same ServiceState instance.
		for (CellListener listener : snapshotListeners())
		{
			listener.onServiceStateChanged(serviceState);
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register ROServiceStateChangedListener");
		registerEvent(PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister ROServiceStateChangedListener");
		unregisterEvent(PhoneStateListener.LISTEN_SERVICE_STATE);
	}

}
