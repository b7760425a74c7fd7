/*
 * Relays telephony data-activity callbacks to ValueListeners. The first listener requests
 * LISTEN_DATA_ACTIVITY from telephony and the last removal withdraws it. Each callback reaches
 * this class on the computation thread, where PhoneStateNotifier has posted it, and is passed on
 * unchanged.
 */
package com.tm.monitor;

import android.telephony.PhoneStateListener;

import com.tm.common.Logger;

public class DataActivityNotifier extends PhoneStateNotifier<ValueListener>
{

	DataActivityNotifier()
	{}

	@Override
	public void onDataActivity(int direction)
	{
		// The base hook is empty, so listeners are reached only through notifyDataActivity below.
		super.onDataActivity(direction);
		notifyDataActivity(direction);
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register RODataActivityChangedListener");
		registerEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister RODataActivityChangedListener");
		unregisterEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}

	protected void notifyDataActivity(int direction)
	{
		for (ValueListener listener : snapshotListeners())
		{
			listener.onValueChanged(direction);
		}
	}

}
