/*
 * Converts telephony SignalStrength updates into CellSignal values and hands them to
 * SignalStrengthListeners. LISTEN_SIGNAL_STRENGTHS is requested only while listeners exist. The
 * conversion runs on the computation thread that PhoneStateNotifier posts to.
 */
package com.tm.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.signal.CellSignal;

public class SignalStrengthNotifier extends PhoneStateNotifier<SignalStrengthListener>
{

	SignalStrengthNotifier()
	{}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);

		// The try covers both building the CellSignal and the listener loop, and a failure in
		// either is reported. An exception from one listener skips the listeners after it in that
		// round.
		try
		{
			CellSignal cellSignal = new CellSignal(signalStrength);
			Logger.logInfo(tag, "update signal level: " + cellSignal.getDbm() + " dBm");
			notifySignalStrength(cellSignal);
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register ROSignalStrengthChangedListener");
		registerEvent(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister ROSignalStrengthChangedListener");
		unregisterEvent(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	protected void notifySignalStrength(CellSignal cellSignal)
	{
		// One CellSignal instance is shared by all listeners.
		for (SignalStrengthListener listener : snapshotListeners())
		{
			listener.onSignalStrengthChanged(cellSignal);
		}
	}
}
