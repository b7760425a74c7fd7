/*
 * Sends events to registered listeners of several kinds: version changes, peak transfer rates,
 * per-limit usage data, limit and warning crossings, roaming changes and incident tickets. Each
 * kind has its own static list, shared by every instance. Each notify method holds that list's
 * lock while it calls every listener in insertion order. A listener that blocks therefore delays
 * both the caller and any other notification of the same kind. getCallbacks returns the live core
 * callback list rather than a copy.
 */
package com.tm.config;

import com.tm.background.SampleListener;
import com.obmebex.feedback.IncidentTicket;
import com.obmebex.feedback.TicketListener;
import com.tm.traffic.history.VoiceHistoryLoader.DailyUsage;
import com.tm.usage.sms.DataUsageProvider.UsageBucket;
import com.tm.monitor.RoamingStateListener;
import com.tm.quota.UsageLimit;
import com.tm.quota.UsageListener;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.x.usage.TrafficHistoryLoader.TrafficPeriod;

import java.util.ArrayList;

public class EventDispatcher
{

	/**
	 * Static, so every EventDispatcher instance sees the same registrations.
	 */
	private static final ArrayList<CoreCallback> coreCallbacks = new ArrayList<CoreCallback>();
	private static final ArrayList<RoamingStateListener> phoneListeners = new ArrayList<RoamingStateListener>();
	private static final ArrayList<UsageListener> usageListeners = new ArrayList<UsageListener>();
	private static final ArrayList<SampleListener> sampleListeners = new ArrayList<SampleListener>();
	private static final ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private static final ArrayList<TicketListener> ticketListeners = new ArrayList<TicketListener>();

	/**
	 * Returns the live static list. A caller that changes it should lock on the list, as the
	 * notify methods do, so it does not collide with an iteration in progress.
	 */
	public ArrayList<CoreCallback> getCallbacks()
	{
		return coreCallbacks;
	}

	/**
	 * Skips a listener that is already present (compared with equals), so registering twice does
	 * not produce double notifications.
	 */
	public void addChangeListener(ChangeListener changeListener)
	{
		synchronized (changeListeners)
		{
			if (!changeListeners.contains(changeListener))
			{
				changeListeners.add(changeListener);
			}
		}
	}

	/**
	 * Calls onInstalled on each change listener while holding the list lock. If a listener adds a
	 * change listener from inside the callback, the list changes during the for-each loop, and
	 * ArrayList then throws ConcurrentModificationException.
	 */
	public void notifyInstalled(int vCode)
	{
		synchronized (changeListeners)
		{
			if (!changeListeners.isEmpty())
			{
				for (ChangeListener changeListener : changeListeners)
				{
					changeListener.onInstalled(vCode);
				}
			}
		}
	}

	public void notifyUpdated(int oldVersion, int newVersion)
	{
		synchronized (changeListeners)
		{
			if (!changeListeners.isEmpty())
			{
				for (ChangeListener changeListener : changeListeners)
				{
					changeListener.onUpdated(oldVersion, newVersion);
				}
			}
		}
	}

	public void notifyRxPeakRate(long rate)
	{
		synchronized (sampleListeners)
		{
			if (!sampleListeners.isEmpty())
			{
				for (SampleListener cb : sampleListeners)
				{
					cb.onRxPeakRate(rate);
				}
			}
		}
	}

	public void notifyTxPeakRate(long rate)
	{
		synchronized (sampleListeners)
		{
			if (!sampleListeners.isEmpty())
			{
				for (SampleListener cb : sampleListeners)
				{
					cb.onTxPeakRate(rate);
				}
			}
		}
	}

	/**
	 * Passes limitId and the period unchanged to every core callback. The voice and SMS variants
	 * below follow the same pattern with their own data types.
	 */
	public void notifyDataUsage(long limitId, TrafficPeriod result)
	{
		synchronized (coreCallbacks)
		{
			if (!coreCallbacks.isEmpty())
			{
				for (CoreCallback cb : coreCallbacks)
				{
					cb.onDataUsage(limitId, result);
				}
			}
		}
	}

	public void notifyVoiceUsage(long limitId, DailyUsage data)
	{
		synchronized (coreCallbacks)
		{
			if (!coreCallbacks.isEmpty())
			{
				for (CoreCallback cb : coreCallbacks)
				{
					cb.onVoiceUsage(limitId, data);
				}
			}
		}
	}

	public void notifySmsUsage(long limitId, UsageBucket data)
	{
		synchronized (coreCallbacks)
		{
			if (!coreCallbacks.isEmpty())
			{
				for (CoreCallback cb : coreCallbacks)
				{
					cb.onSmsUsage(limitId, data);
				}
			}
		}
	}

	/**
	 * Limit and warning crossings go to the usage listeners. This list is separate from the core
	 * callbacks that receive the raw usage data.
	 */
	public void notifyLimitReached(UsageLimit usageLimit)
	{
		synchronized (usageListeners)
		{
			if (!usageListeners.isEmpty())
			{
				for (UsageListener ul : usageListeners)
				{
					ul.onLimitReached(usageLimit);
				}
			}
		}
	}

	public void notifyWarningReached(UsageLimit usageLimit)
	{
		synchronized (usageListeners)
		{
			if (!usageListeners.isEmpty())
			{
				for (UsageListener ul : usageListeners)
				{
					ul.onWarningReached(usageLimit);
				}
			}
		}
	}

	public void notifyRoamingChanged(RoamingState rs)
	{
		synchronized (phoneListeners)
		{
			if (!phoneListeners.isEmpty())
			{
				for (RoamingStateListener phoneStateListener : phoneListeners)
				{
					phoneStateListener.onRoamingStateChanged(rs);
				}
			}
		}
	}

	public void notifyTicket(IncidentTicket it)
	{
		synchronized (ticketListeners)
		{
			if (!ticketListeners.isEmpty())
			{
				for (TicketListener tl : ticketListeners)
				{
					tl.onIncident(it);
				}
			}
		}
	}

}
