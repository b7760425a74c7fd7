/*
 * Holds one SIM subscription's operator codes, slot, default-service flags and optional device and
 * subscriber identifiers, using -1 and "" for unknown values. The constructor fills it from the
 * platform SubscriptionInfo on API 22 and up. DualSimManager then sets the flags and identifiers
 * directly through the package-private fields. describe renders all fields into one
 * brace-delimited entry.
 */
package com.tm.traffic.sim;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.tm.common.DateUtil;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;

/**
 * SIM subscription details container
 */
public class SimSubscription {

    String carrierName     = "";
    String displayName     = "";
    String countryIso      = "";
    int    dataRoaming     = -1;
    /**
     * MCC, MNC, slot and subscription ID stay -1 when no SubscriptionInfo was read.
     */
    int    mcc             = -1;
    int    mnc             = -1;
    int    simSlotIndex    = -1;
    int    subscriptionId  = -1;
    String infoString      = "";
    boolean voiceActive    = false;
    boolean smsActive      = false;
    boolean dataActive     = false;
    String deviceId        = "";
    String typeAllocationCode        = "";
    long   timestamp       = -1;
    String subscriberId    = "";
    String subscriberIdPrefix = "";

    /**
     * Create raw subscription object to be populated when details are known
     */
    SimSubscription() {
        // Stamps the current time, unlike the SubscriptionInfo constructor, which leaves -1 when
        // it reads nothing.
        timestamp = SystemInfo.getCurrentTimeMillis();
    }

    /**
     * Create subscription from subscription info object
     * 
     * @param info
     * @param timestamp
     */
    @TargetApi(22)
    SimSubscription(final SubscriptionInfo info, final long timestamp) {
        // Below API 22, or with null info, every field keeps its default, including timestamp -1.
        if (ServiceRegistry.getSdkVersion() > 21) {
            if (info == null) {
                return;
            }
            // store timestamp
            this.timestamp = timestamp;
            this.carrierName = info.getCarrierName() == null ? "" : info.getCarrierName().toString();
            this.countryIso = info.getCountryIso();
            this.dataRoaming = info.getDataRoaming();
            this.displayName = info.getDisplayName() == null ? "" : info.getDisplayName().toString();
            this.mcc = info.getMcc();
            this.mnc = info.getMnc();
            this.simSlotIndex = info.getSimSlotIndex();
            this.subscriptionId = info.getSubscriptionId();
            // infoString keeps the platform's own toString of the info, but describe does not
            // output it.
            this.infoString = info.toString();
        }
    }

    public int getSimSlotIndex() {
        return simSlotIndex;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    /**
     * @return true if simcard is dedicated to voice calls
     */
    public boolean isVoiceActive() {
        return voiceActive;
    }

    /**
     * @return true if simcard is dedicated to SMS
     */
    public boolean isSmsActive() {
        return smsActive;
    }

    /**
     * @return true if simcard is dedicated to data transfer
     */
    public boolean isDataActive() {
        return dataActive;
    }

    /**
     * Always uses index 0, so every entry rendered this way is labelled e0.
     */
    public String toDebugString() {
        return describe(0);
    }

    /**
     * Produces e<index>{v{1}ts{...}cn{...}...siidr{...}} in a fixed field order. Values are
     * appended as stored, with no brace replacement.
     */
    public String describe(final int index) {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("e").append(index).append("{");
        sb.append("v{");
        sb.append(1);
        sb.append("}");
        sb.append("ts{");
        sb.append(DateUtil.formatTimestamp(timestamp));
        sb.append("}");
        sb.append("cn{");
        sb.append(carrierName);
        sb.append("}");
        sb.append("dn{");
        sb.append(displayName);
        sb.append("}");
        sb.append("ci{");
        sb.append(countryIso);
        sb.append("}");
        sb.append("dr{");
        sb.append(dataRoaming);
        sb.append("}");
        sb.append("mcc{");
        sb.append(mcc);
        sb.append("}");
        sb.append("mnc{");
        sb.append(mnc);
        sb.append("}");
        sb.append("ssi{");
        sb.append(simSlotIndex);
        sb.append("}");
        sb.append("sid{");
        sb.append(subscriptionId);
        sb.append("}");
        sb.append("dv{");
        // The three service flags are written as 1 or 0.
        sb.append(voiceActive ? 1 : 0);
        sb.append("}");
        sb.append("dsms{");
        sb.append(smsActive ? 1 : 0);
        sb.append("}");
        sb.append("dd{");
        sb.append(dataActive ? 1 : 0);
        sb.append("}");
        sb.append("devid{");
        sb.append(deviceId);
        sb.append("}");
        sb.append("tac{");
        sb.append(typeAllocationCode);
        sb.append("}");
        sb.append("siid{");
        sb.append(subscriberId);
        sb.append("}");
        sb.append("siidr{");
        sb.append(subscriberIdPrefix);
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }
}
