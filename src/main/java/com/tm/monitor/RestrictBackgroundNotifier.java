/*
 * Forwards ACTION_RESTRICT_BACKGROUND_CHANGED broadcasts to listeners as a bare callback. The
 * receiver is registered only if a configuration flag, read when the first listener arrives,
 * allows it.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

public class RestrictBackgroundNotifier extends BroadcastMonitor<RestrictBackgroundListener>
{

	RestrictBackgroundNotifier(Context context)
	{
		super(context);
		// Appends the full class name to the inherited tag, giving
		// RO.OBSERVABLE.RestrictBackgroundNotifiercom.tm.monitor.RestrictBackgroundNotifier.
		tag += getClass().getName();
	}

	@Override
	public void onBroadcast(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		try
		{
			final String action = intent.getAction();
			Logger.logInfo(tag, "onReceive: " + action);
			switch (action)
			{
				case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
					notifyRestrictBackgroundChanged();
					break;
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}

	}

	@Override
	void onFirstListener()
	{
		// The flag is checked only when the list goes from empty to one. If it is false, listeners
		// are still stored but no broadcast arrives until a later first listener finds the flag
		// true.
		if(TMCoreMediator.getConfiguration().isAppsBgtput())
		{
			registerReceiver(new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
		}
	}

	@Override
	void onLastListenerRemoved()
	{
		unregisterReceiver();
	}

	/**
	 * Synchronized on the same lock as the Observable methods, so adds and removals wait until
	 * this round of callbacks finishes.
	 */
	private synchronized void notifyRestrictBackgroundChanged()
	{
		for (RestrictBackgroundListener listener : snapshotListeners())
		{
			listener.onRestrictBackgroundChanged();
		}
	}
}
