/*
 * Receives in-process broadcasts through LocalBroadcastManager and turns VoLTE state reports into
 * VoLteListener callbacks. The first listener registers the shared receiver for two actions, and
 * the last removal unregisters it. A report reaches listeners only when the intent has an action,
 * an extras bundle, the VoLTE action, and both the ssi and timestamp extras.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

public class VoLteNotifier extends BroadcastMonitor<VoLteListener>
{
	/**
	 * A sender in this process must use these action and extra names for a report to be
	 * recognised.
	 */
	private final String volteAction = "com.ro.tmc.volte.ssc";
	private final String volteSsiExtra = "EXTRA_VOLTE_SSI";
	private final String volteTimestampExtra = "EXTRA_VOLTE_TIMESTAMP";
	private final String testInfoExtra = "EXTRA_TEST_INFO";
	private final String tcAction = "com.ro.tmc.tc";
	private final String extendedApiAvailableExtra = "EXTRA_EXTENDED_API_AVAILABLE";
	private final String extendedApiRegisteredExtra = "EXTRA_EXTENDED_API_REGISTERED";


	public VoLteNotifier(Context context)
	{
		super(context);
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
			String intentAction = intent.getAction();
			if (intentAction == null)
			{
				return;
			}

			// An intent with no extras bundle is dropped here, before its action is examined.
			Bundle extras = intent.getExtras();
			if (extras == null)
			{
				return;
			}

			// Only this action yields a callback; the tc action registered below matches no
			// branch.
			if (intentAction.equals(volteAction))
			{
				if (intent.hasExtra(volteSsiExtra) && intent.hasExtra(volteTimestampExtra))
				{
					String ssi = intent.getStringExtra(volteSsiExtra);
					// A missing ssi value becomes the literal string null, so listeners never see
					// a null reference.
					ssi = (ssi != null) ? ssi : "null";
					// Presence was checked above, so the fallback 0 appears only if the stored
					// value is not a long.
					long timestamp = intent.getLongExtra(volteTimestampExtra, 0);
					notifyVoLteState(timestamp, ssi);
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}

	}

	protected void notifyVoLteState(long timestamp, String ssi)
	{
		for (VoLteListener listener : snapshotListeners())
		{
			listener.onVoLteStateChanged(timestamp, ssi);
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register ROVoLteServiceStateChangedListener");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(volteAction);
		intentFilter.addAction(tcAction);
		// LocalBroadcastManager delivers only broadcasts sent through it inside this process, on
		// the main thread; system-wide broadcasts do not reach this receiver.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister ROVoLteServiceStateChangedListener");
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
	}
}
