/*
 * Base for notifiers fed by telephony callbacks. Each instance owns one PhoneStateListener and a
 * list of requested LISTEN_* flags. Subclasses add or drop a flag from their Observable hooks, and
 * each time the combined mask is re-sent to TelephonyProvider. Every platform callback is captured
 * and re-posted to the computation scheduler, where it calls the matching overridable hook below.
 * Subclasses override only the hooks for the events they request and notify their own listeners
 * from there.
 */
package com.tm.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.common.Logger;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class PhoneStateNotifier<Listener> extends Observable<Listener>
{
	/**
	 * Each flag appears at most once, which registerEvent guards. combinedEvents ORs the entries
	 * into the mask telephony is asked for.
	 */
	private final List<Integer>		registeredEvents	= new ArrayList<>();

	/**
	 * Every platform callback is re-posted through postToComputationThread, so subclass hooks never run
	 * on the thread that delivered the telephony event. Arguments are captured as finals for the
	 * posted task.
	 */
	private PhoneStateListener		phoneStateListener	= new PhoneStateListener()
														{
															@Override
															public void onCallForwardingIndicatorChanged(final boolean cfi)
															{
																super.onCallForwardingIndicatorChanged(cfi);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// The qualified PhoneStateNotifier.this is needed
																		// here. An unqualified call would resolve to this
																		// listener's own override, which would post itself
																		// again on every run.
																		PhoneStateNotifier.this.onCallForwardingIndicatorChanged(cfi);
																	}
																});
															}

															@Override
															public void onCallStateChanged(final int state, final String incomingNumber)
															{
																super.onCallStateChanged(state, incomingNumber);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onCallStateChanged(state, incomingNumber);
																	}
																});
															}

															@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
															@Override
															public void onCellInfoChanged(final List<CellInfo> cellInfo)
															{
																super.onCellInfoChanged(cellInfo);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// The posted task receives the same list object
																		// telephony passed in; no copy is made here.
																		PhoneStateNotifier.this.onCellInfoChanged(cellInfo);
																	}
																});
															}

															@Override
															public void onCellLocationChanged(final CellLocation cellLocation)
															{
																super.onCellLocationChanged(cellLocation);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onCellLocationChanged(cellLocation);
																	}
																});
															}

															@Override
															public void onDataActivity(final int direction)
															{
																super.onDataActivity(direction);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onDataActivity(direction);
																	}
																});
															}

															// Both data-connection overloads are forwarded
															// separately, and a subclass overrides whichever one
															// it needs.
															@Override
															public void onDataConnectionStateChanged(final int state)
															{
																super.onDataConnectionStateChanged(state);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onDataConnectionStateChanged(state);
																	}
																});
															}

															@Override
															public void onDataConnectionStateChanged(final int state, final int networkType)
															{
																super.onDataConnectionStateChanged(state, networkType);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onDataConnectionStateChanged(state, networkType);
																	}
																});
															}

															@Override
															public void onMessageWaitingIndicatorChanged(final boolean mwi)
															{
																super.onMessageWaitingIndicatorChanged(mwi);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onMessageWaitingIndicatorChanged(mwi);
																	}
																});
															}

															@Override
															public void onServiceStateChanged(final ServiceState serviceState)
															{
																super.onServiceStateChanged(serviceState);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onServiceStateChanged(serviceState);
																	}
																});
															}

															@Override
															public void onSignalStrengthChanged(final int asu)
															{
																super.onSignalStrengthChanged(asu);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onSignalStrengthChanged(asu);
																	}
																});
															}

															@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
															@Override
															public void onSignalStrengthsChanged(final SignalStrength signalStrength)
															{
																super.onSignalStrengthsChanged(signalStrength);
																postToComputationThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		PhoneStateNotifier.this.onSignalStrengthsChanged(signalStrength);
																	}
																});
															}
														};

	/**
	 * Package-private, so only subclasses in this package can be created. Each instance gets its
	 * own PhoneStateListener, so the flag lists of different notifiers are sent to telephony
	 * separately.
	 */
	PhoneStateNotifier()
	{}

	/**
	 * Adds an event to those requested from telephony
	 */
	final void registerEvent(Integer event)
	{
		// indexOf returning -1 means the flag is new. A repeat only logs.
		if (registeredEvents.indexOf(event) <= -1)
		{
			registeredEvents.add(event);
			// The flag is stored before this check. It stays in the list even when telephony is
			// unavailable, and it becomes part of the mask sent by a later call.
			if ((phoneStateListener != null) && (event != null))
			{
				TelephonyProvider telephony = ServiceRegistry.getSimApi();
				if (telephony != null)
				{
					// listen replaces the whole mask for this listener object, so the OR of all
					// stored flags is sent rather than only the new one.
					telephony.listen(phoneStateListener, combinedEvents());
					Logger.logInfo(tag, "Register listener successful");
				}
			}
		}
		else
		{
			Logger.logInfo(tag, "Listener already registered");
		}
	}

	/**
	 * Removes an event from those requested from telephony
	 */
	final void unregisterEvent(Integer event)
	{
		if (registeredEvents.indexOf(event) > -1)
		{
			// event is an Integer, so remove(Object) runs and drops the matching value. With an
			// int argument, remove(int) would treat it as an index.
			registeredEvents.remove(event);
			TelephonyProvider telephony = ServiceRegistry.getSimApi();
			// Clears every event with LISTEN_NONE, then re-requests all flags still in the list
			// in one combined call.
			if (telephony != null)
			{
				// unregister
				telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				// register events again
				telephony.listen(phoneStateListener, combinedEvents());
				Logger.logInfo(tag, "Unregister listener successful");
			}
		}
	}

	private int combinedEvents()
	{
		// LISTEN_NONE is 0, the empty mask. Null entries are skipped so unboxing cannot throw.
		// Example: entries 64 and 128 give 0 | 64 | 128 = 192.
		int events = PhoneStateListener.LISTEN_NONE;
		for (Integer reg : registeredEvents)
		{
			if (reg != null)
			{
				events |= reg;
			}
		}
		return events;
	}

	/**
	 * Tasks go to the computation scheduler. If submitting fails, the failure is
	 * reported and the event is dropped.
	 */
	private void postToComputationThread(final Runnable task)
	{
		try
		{
			// Only a failure to submit is caught here. An exception thrown by the task itself
			// happens later on the scheduler's thread, outside this try.
			Schedulers.computationThread().schedule(new Runnable()
			{
				@Override
				public void run()
				{
					task.run();
				}
			});
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Default hooks do nothing. Each runs on the computation thread after the listener re-posts
	 * it, and fires only for events whose flag has been requested.
	 */
	public void onCallForwardingIndicatorChanged(boolean callForwardingIndicator)
	{

	}

	public void onCallStateChanged(int state, String incomingNumber)
	{

	}

	public void onCellInfoChanged(List<CellInfo> cellInfo)
	{

	}

	public void onCellLocationChanged(CellLocation cellLocation)
	{

	}

	public void onDataActivity(int dataActivity)
	{

	}

	public void onDataConnectionStateChanged(int state)
	{

	}

	public void onDataConnectionStateChanged(int state, int networkType)
	{

	}

	public void onMessageWaitingIndicatorChanged(boolean messageWaitingIndicator)
	{

	}

	public void onServiceStateChanged(ServiceState serviceState)
	{

	}

	/**
	 * Gets the raw asu value of the single-value callback; onSignalStrengthsChanged carries the
	 * full SignalStrength.
	 */
	public void onSignalStrengthChanged(int asu)
	{

	}

	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{

	}
}
