/*
 * Narrow view of Android's SubscriptionManager. It lists active subscriptions, adds and removes
 * subscription-change listeners, reports the maximum active subscription count and the default
 * voice, SMS and data subscription ids, and gives the multi-SIM configuration.
 */
package com.tm.t.platform;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public interface SubscriptionProvider {
    List<SubscriptionInfo> getActiveSubscriptions();

    void addSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener);

    int getActiveSubscriptionInfoCountMax();

    void removeSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener);

    int getDefaultVoiceSubscriptionId();

    int getDefaultSmsSubscriptionId();

    int getDefaultDataSubscriptionId();

    String getMultiSimConfiguration();
}
