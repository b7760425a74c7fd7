/*
 * Wraps SubscriptionManager behind the subscription provider interface, so callers get fallback
 * values (an empty list, 0 or -1) instead of exceptions, which go to
 * TMCoreMediator.reportException. Calls on the manager are guarded by getSubscriptionManager,
 * which checks phone-state permission again on each call. Before N, the constructor prepares a
 * ReflectionHelper so the three default-subscription getters can call hidden methods. From N on,
 * those getters use the public static SubscriptionManager calls. getMultiSimConfiguration builds
 * on getActiveSubscriptionInfoCountMax.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.tm.common.ReflectionHelper;
import com.tm.config.TMCoreMediator;

import java.util.ArrayList;
import java.util.List;

public class SimSubscriptions implements com.tm.t.platform.SubscriptionProvider {

    private Context context;


    /**
     * Cached manager; getSubscriptionManager sets it back to null whenever phone-state permission
     * is missing, so it can come and go between calls.
     */
    private SubscriptionManager subscriptionManager;

    /**
     * Created only below N, and only if a manager was available at construction; while it is null
     * on those versions, the default-subscription getters return -1.
     */
    private ReflectionHelper reflectiveHelper;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SimSubscriptions(Context context) {
        this.context = context;
        // Before N the default subscription ids are only reachable by reflection
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.N &&
                getSubscriptionManager() != null) {
            // The helper gets a new plain Object as its target and the manager's runtime class;
            // the manager itself is passed again on each invoke call.
            reflectiveHelper = new ReflectionHelper(new Object(), subscriptionManager.getClass());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private SubscriptionManager getSubscriptionManager() {
        try {
            if (!TMCoreMediator.getPermissionChecker().hasPhoneState()) {
                subscriptionManager = null;
            } else if (subscriptionManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
            return null;
        }
        return subscriptionManager;
    }

    @Override
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public List<SubscriptionInfo> getActiveSubscriptions() {
        try {
            if (getSubscriptionManager() != null) {
                return subscriptionManager.getActiveSubscriptionInfoList();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return new ArrayList<>();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public int getActiveSubscriptionInfoCountMax() {
        try {
            if (getSubscriptionManager() != null) {
                return subscriptionManager.getActiveSubscriptionInfoCountMax();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultVoiceSubscriptionId() {
        int subscriptionId = -1;
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N &&
                    getSubscriptionManager() != null) {
                subscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            } else if (reflectiveHelper != null && getSubscriptionManager() != null) {
                subscriptionId = (Integer) reflectiveHelper.invoke("getDefaultVoiceSubId", subscriptionManager);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return subscriptionId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultSmsSubscriptionId() {
        // Same fallback rules as getDefaultVoiceSubscriptionId, here for the default SMS
        // subscription.
        int subscriptionId = -1;
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N &&
                    getSubscriptionManager() != null) {
                subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId();
            } else if (reflectiveHelper != null && getSubscriptionManager() != null) {
                subscriptionId = (Integer) reflectiveHelper.invoke("getDefaultSmsSubId", subscriptionManager);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return subscriptionId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDefaultDataSubscriptionId() {
        // Same fallback rules as getDefaultVoiceSubscriptionId, here for the default data
        // subscription.
        int subscriptionId = -1;
        try {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N &&
                    getSubscriptionManager() != null) {
                subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            } else if (reflectiveHelper != null && getSubscriptionManager() != null) {
                subscriptionId = (Integer) reflectiveHelper.invoke("getDefaultDataSubId", subscriptionManager);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return subscriptionId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void addSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        try {
            if (getSubscriptionManager() != null) {
                subscriptionManager.addOnSubscriptionsChangedListener(onSubscriptionsChangedListener);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void removeSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        try {
            if (getSubscriptionManager() != null) {
                subscriptionManager.removeOnSubscriptionsChangedListener(onSubscriptionsChangedListener);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String getMultiSimConfiguration() {
        // Maps the value from getActiveSubscriptionInfoCountMax to a label; 0, which is returned
        // when the value cannot be read, and any other value give "UNKNOWN".
        switch (getActiveSubscriptionInfoCountMax()) {
            case 1:
                return "DSS";
            case 2:
                return "DSDSA";
            case 3:
                return "TSTS";
            default:
                return "UNKNOWN";
        }
    }
}
