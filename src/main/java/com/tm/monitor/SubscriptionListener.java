/*
 * Signals that the subscriptions changed; no details are passed.
 */
package com.tm.monitor;

public interface SubscriptionListener
{
	void onSubscriptionsChanged();
}
