/*
 * Tracks the device's SIM subscriptions and whether more than one can be active, so that other
 * code can ask which SIM carries data, voice or SMS. On construction it registers with the network
 * monitor, whose subscription-change and display-on callbacks both call updateSubscriptions. That
 * method refreshes the multi-SIM label and the active flag. On API 22 and up it also rebuilds the
 * subscription list with default-service flags and telephony details, and sends each entry as an
 * "SubInf" payload when the list differs from the previous snapshot. appendState serialises the
 * current state into a brace-delimited log block.
 */
package com.tm.traffic.sim;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.tm.cell.CellRecord;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.SubscriptionProvider;
import com.tm.t.platform.TelephonyProvider;
import com.tm.monitor.AppStateListener;
import com.tm.monitor.DisplayState;
import com.tm.monitor.SubscriptionListener;
import com.tm.network.SystemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dual SIM (DSDS) manager class
 */
public class DualSimManager implements AppStateListener, SubscriptionListener {

    /**
     * Set only by updateSubscriptions, so it stays false until the first update has run.
     */
    private boolean                        active                   = false;

    private String                         multiSimConfig              = "";

    /**
     * getSubscriptions returns this same list, so callers see it cleared and refilled in place by
     * later updates.
     */
    private List<IccSimSubscription>       subscriptions            = new ArrayList<IccSimSubscription>();
    /**
     * Stays null until the first successful rebuild, which makes that first rebuild always log.
     */
    private List<IccSimSubscription>       previousSubscriptions    = null;

    /**
     * Static and overwritten by each constructor with the SDK version, so all instances share one
     * value.
     */
    private static int                     apiLevel                 = -1;

    /**
     * Dual SIM manager class constructor
     */
    public DualSimManager() {
        apiLevel = ServiceRegistry.getSdkVersion();

        TMCoreMediator.getInstance().getNetworkMonitor().addAppStateListener(this);
        TMCoreMediator.getInstance().getNetworkMonitor().addSubscriptionListener(this);
    }

    /**
     * Check whether the dual sim mode is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return true if two SIM cards are active
     */
    public boolean isDualSim() {
        // On API 21, active can be true from the configuration label alone, but this still returns
        // false, so callers treat the device as single-SIM.
        return apiLevel > 21 && active;
    }

    /**
     * @param type
     * @return has usable registered service
     */
    public boolean hasServiceType(final CellRecord.NetworkType type) {
        // True if any subscription is the default for the requested type. NOT_IN_SERVICE and any
        // other type never match.
        if (!subscriptions.isEmpty()) {
            for (final SimSubscription sim : subscriptions) {
                if (type == CellRecord.NetworkType.DATA && sim.isDataActive()) {
                    return true;
                } else if (type == CellRecord.NetworkType.VOICE && sim.isVoiceActive()) {
                    return true;
                } else if (type == CellRecord.NetworkType.SMS && sim.isSmsActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get subscriptions
     */
    public List<IccSimSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Get active data subscription
     */
    public SimSubscription getDataSubscription() {
        // The first flagged entry wins. The result is null before the first update, while the list
        // is empty, or when no entry holds the data default.
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for (final IccSimSubscription sub : subscriptions) {
                if (sub.dataActive) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * Get active voice subscription
     */
    public SimSubscription getVoiceSubscription() {
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for (final IccSimSubscription sub : subscriptions) {
                if (sub.voiceActive) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * Get active SMS subscription
     */
    public SimSubscription getSmsSubscription() {
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for (final IccSimSubscription sub : subscriptions) {
                if (sub.smsActive) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * Log the current subscriptions if any
     */
    public void refreshSubscriptions() {
        // Only re-sends the current entries and does not query the platform.
        logSubscriptions();
    }

    /**
     * Both listener callbacks call this method. It is synchronized so that two calls can't
     * interleave the clearing and refilling of the shared list.
     */
    @TargetApi(21)
    public synchronized void updateSubscriptions() {

        if (apiLevel > 20) {
            try {
                // check also device SDK version
                if (apiLevel == 21) {
                    multiSimConfig = ServiceRegistry.getSimApi().getMultiSimConfiguration();
                    active = multiSimConfig != null && multiSimConfig.length() > 0 && !multiSimConfig.toLowerCase().equals("unknown");
                }

                // for devices with SDK version 22 and higher
                if (apiLevel > 21) {
                    final SubscriptionProvider sim = ServiceRegistry.getRadioApi();
                    // get multi-SIM configuration label
                    multiSimConfig = sim.getMultiSimConfiguration();
                    // active reflects the maximum number of subscriptions the platform allows at
                    // once, not how many SIMs are actually present.
                    active = sim.getActiveSubscriptionInfoCountMax() > 1;
                    if (active) {
                        // get default voice, SMS and data subscription IDs
                        final int voiceSubId = sim.getDefaultVoiceSubscriptionId();
                        final int smsSubId = sim.getDefaultSmsSubscriptionId();
                        final int dataSubId = sim.getDefaultDataSubscriptionId();

                        // get list of active subscriptions
                        final List<SubscriptionInfo> list = sim.getActiveSubscriptions();
                        // A null or empty platform list leaves both the current list and the
                        // snapshot unchanged.
                        if (list != null && !list.isEmpty()) {
                            subscriptions.clear();
                            // One timestamp is shared by all entries of a single refresh.
                            final long ts = SystemInfo.getCurrentTimeMillis();
                            // allow secure data collection
                            final boolean userTracking = TMCoreMediator.isUserTrackingEnabled();
                            for (final SubscriptionInfo si : list) {
                                final IccSimSubscription sub = new IccSimSubscription(si, ts);
                                // Each flag compares the subscription ID with the matching default
                                // ID. For example, with data default 2 and voice default 1,
                                // subscription 1 gets voice and subscription 2 gets data.
                                sub.dataActive = sub.subscriptionId == dataSubId;
                                sub.voiceActive = sub.subscriptionId == voiceSubId;
                                sub.smsActive = sub.subscriptionId == smsSubId;

                                fillSubscriptionDetails(sub, userTracking);
                                fillSubscriptionNumber(sub);
                                // add retrieved subscription
                                subscriptions.add(sub);
                            }
                            // log if retrieved subscriptions have changed
                            if (!sameSubscriptions(previousSubscriptions, subscriptions)) {
                                logSubscriptions();
                            }
                            // A copy is needed because the live list is cleared in place on the
                            // next update; keeping the same reference would make the comparison
                            // check the list against itself.
                            previousSubscriptions = new ArrayList<IccSimSubscription>(subscriptions);
                        }
                    }
                }
            } catch (final Exception e) {
                TMCoreMediator.reportException(e);
            }
        }
    }

    /**
     * Report retrieved subscriptions as info entries
     */
    private void logSubscriptions() {
        if (subscriptions == null) {
            return;
        }
        for (final IccSimSubscription sub : subscriptions) {
            // toDebugString always uses index 0, so every separate payload is labelled e0.
            TMCoreMediator.getInstance().sendPayload("SubInf", sub.toDebugString());
        }
    }

    @TargetApi(23)
    private void fillSubscriptionDetails(final SimSubscription sub, final boolean userTracking) {
        try {
            // Runs only on API 23 and up; below that, typeAllocationCode and deviceId stay "".
            if (apiLevel > 22) {
                final TelephonyProvider tm = ServiceRegistry.getSimApi();
                if (tm == null) {
                    return;
                }
                final String tmDeviceId = tm.getDeviceIdForSlot(sub.simSlotIndex);
                // first eight characters of the device id
                sub.typeAllocationCode = (tmDeviceId != null && tmDeviceId.length() > 0) ? tmDeviceId.substring(0, 8) : "";
                // fill in secure details if configured
                if (userTracking) {
                    // The full device ID and subscriber ID are stored only when user tracking is
                    // enabled.
                    sub.deviceId = tmDeviceId;
                    sub.subscriberId = tm.getSubscriberIdForSlot(sub.subscriptionId);
                }
            }
        } catch (final Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    private void fillSubscriptionNumber(final SimSubscription sub) {
        try {
            final TelephonyProvider tm = ServiceRegistry.getSimApi();
            if (tm == null) {
                return;
            }
            final String subscriberId = tm.getSubscriberIdForSlot(sub.subscriptionId);
            if (subscriberId != null && subscriberId.length() > 6) {
                // Drops the last six characters. For example, a 15-character ID keeps its first 9,
                // and IDs of six characters or fewer leave the prefix as "".
                sub.subscriberIdPrefix = subscriberId.substring(0, subscriberId.length() - 6);
            }
        } catch (final Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Insert dual SIM state into the log
     * 
     * @param log
     */
    public void appendState(final StringBuilder log) {
        // A null log is ignored. The output is dualSIMInf{v{1}ds{0|1}dst{label}e0{...}e1{...}}.
        if (null != log) {
            log.append("dualSIMInf{");
            log.append("v{");
            log.append(1);
            log.append("}");
            log.append("ds{");
            log.append(active ? 1 : 0);
            log.append("}");
            log.append("dst{");
            log.append(multiSimConfig);
            log.append("}");
            // only append subscription details if dual SIM is active
            if (active && !subscriptions.isEmpty()) {
                // Entries are appended only while active is true and the list is non-empty, and
                // they are indexed from 0 in list order.
                for (int i = 0; i < subscriptions.size(); ++i) {
                    log.append(subscriptions.get(i).describe(i));
                }
            }
            log.append("}");
        }
    }

    @Override
    public void onSubscriptionsChanged() {
        updateSubscriptions();
    }

    @Override
    public void onDisplayStateOn(final DisplayState.DisplayStateType stateType) {
        updateSubscriptions();

    }

    /**
     * Two lists count as the same only if both are non-null, have the same size, and the current
     * list contains every previous entry under IccSimSubscription.equals. So if the same two SIMs
     * swap the data default, the flags differ and the change is logged.
     */
    private boolean sameSubscriptions(final List<IccSimSubscription> previousSubscriptions, final List<IccSimSubscription> subscriptions) {
        if (subscriptions == null || previousSubscriptions == null) {
            return false;
        }

        return subscriptions.size() == previousSubscriptions.size() && subscriptions.containsAll(previousSubscriptions);
    }

    /**
     * Display-off events need no refresh.
     */
    @Override
    public void onDisplayStateOff(final DisplayState.DisplayStateType stateType) {
    }
}
