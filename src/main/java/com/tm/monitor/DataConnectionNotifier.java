/*
 * Relays telephony data-connection changes, state plus network type, to DataConnectionListeners.
 * LISTEN_DATA_CONNECTION_STATE is requested from telephony while the list is non-empty.
 */
package com.tm.monitor;

import android.telephony.PhoneStateListener;

import com.tm.common.Logger;

public class DataConnectionNotifier extends PhoneStateNotifier<DataConnectionListener>
{

	DataConnectionNotifier()
	{}

	/**
	 * Only the two-argument callback is overridden. The one-argument variant keeps the empty base
	 * hook, so listeners hear only through this overload.
	 */
	@Override
	public void onDataConnectionStateChanged(int state, int networkType)
	{
		notifyDataConnectionState(state, networkType);
	}

	protected void notifyDataConnectionState(int state, int networkType)
	{
		for (DataConnectionListener listener : snapshotListeners())
		{
			listener.onDataConnectionStateChanged(state, networkType);
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register RODataConnectionStateChangedListener");
		registerEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister RODataConnectionStateChangedListener");
		unregisterEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
}
