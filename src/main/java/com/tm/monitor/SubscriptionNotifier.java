/*
 * Relays platform subscription-change callbacks to SubscriptionListeners on API 22 and above. The
 * first listener attaches the platform callback through SubscriptionProvider and schedules a
 * one-shot task that restarts the traffic monitor. The last removal cancels that task and detaches
 * the callback. Callbacks are passed on directly, on whichever thread the provider invokes them,
 * without the re-posting that PhoneStateNotifier does.
 */
package com.tm.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.tm.concurrent.Cancelable;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.SubscriptionProvider;

import java.util.concurrent.TimeUnit;

public class SubscriptionNotifier extends Observable<SubscriptionListener>
{
	private Cancelable pendingRefresh;
	/**
	 * Stays null below API 22, where registration is skipped as well.
	 */
	private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	SubscriptionNotifier()
	{
		if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1)
			return;

		subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener()
		{
			@Override
			public void onSubscriptionsChanged()
			{
				notifySubscriptionsChanged();
			}
		};
	}

	private void scheduleRefresh()
	{
		// Runs once, 5 minutes (300 seconds) after registration, whether or not any subscription
		// change arrives. Each new first listener replaces the handle with a fresh task.
		pendingRefresh = Schedulers.computationThread().schedule(new Runnable()
		{
			@Override
			public void run()
			{
				TMCoreMediator.getInstance().restartTrafficMonitor();
			}
		}, 5, TimeUnit.MINUTES);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private void registerSubscriptionsListener()
	{
		// getSdkVersion() > LOLLIPOP means 22 or higher, the same threshold the constructor uses,
		// so subscriptionsListener is non-null here.
		if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP)
		{
			SubscriptionProvider subscriptionApi = ServiceRegistry.getRadioApi();
			if (subscriptionApi != null)
			{
				subscriptionApi.addSubscriptionsListener(subscriptionsListener);
			}
			// The restart is scheduled even when no provider is available.
			scheduleRefresh();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private void unregisterSubscriptionsListener()
	{
		// Cancelled before the API check, so a pending restart is cancelled on every level.
		if (this.pendingRefresh != null)
			this.pendingRefresh.cancel();

		if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP)
		{
			SubscriptionProvider subscriptionApi = ServiceRegistry.getRadioApi();
			if (subscriptionApi != null)
			{
				subscriptionApi.removeSubscriptionsListener(subscriptionsListener);
			}
		}
	}

	@Override
	void onFirstListener()
	{
		registerSubscriptionsListener();
	}

	@Override
	void onLastListenerRemoved()
	{
		unregisterSubscriptionsListener();
	}

	protected void notifySubscriptionsChanged()
	{
		for (SubscriptionListener listener : snapshotListeners())
		{
			listener.onSubscriptionsChanged();
		}
	}
}
