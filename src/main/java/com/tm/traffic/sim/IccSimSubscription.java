/*
 * Extends SimSubscription with the SIM card's ICC ID and defines equality over the ICC ID, MCC,
 * MNC, slot and the three default-service flags. DualSimManager relies on that equality to detect
 * changed subscriptions. toLogString gives a shorter brace-delimited summary.
 */
package com.tm.traffic.sim;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.tm.device.ServiceRegistry;

/**
 * Class detailing active ICC SIM subscription
 */
public class IccSimSubscription extends SimSubscription {

    /**
     * Stays "" unless the SDK is above 21, when the constructor reads it from SubscriptionInfo.
     */
    private String iccId = "";

    /**
     * @param info
     * @param ts
     */
    @TargetApi(22)
    IccSimSubscription(final SubscriptionInfo info, final long ts) {
        super(info, ts);
        if (ServiceRegistry.getSdkVersion() > 21) {
            this.iccId = info.getIccId();
        }
    }

    public String getIccId() {
        return iccId;
    }

    @TargetApi(22)
    public String toLogString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("si{");
        // A null carrier name is omitted. Braces in it become parentheses, so "Op{x}" is written
        // as "Op(x)" and can't break the delimiters.
        if (this.carrierName != null) {
            sb.append("cn{");
            // make sure curly brackets do not reach the log as those are used as delimiters
            sb.append(this.carrierName.replace("{", "(").replace("}", ")"));
            sb.append("}");
        }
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
        sb.append(this.subscriptionId);
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. Timestamp, names and
     * subscription ID are left out, so a re-read of the same card with the same defaults compares
     * equal.
     */
    @Override
    public int hashCode() {
        int h = 2 + iccId.hashCode();
        h = h * 3 + mcc;
        h = h * 5 + mnc;
        h = h * 11 + simSlotIndex;
        h = h * 13 + (dataActive ? 1 : 0);
        h = h * 17 + (smsActive ? 1 : 0);
        h = h * 19 + (voiceActive ? 1 : 0);
        return h;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof IccSimSubscription)) {
            return false;
        }
        final IccSimSubscription otherSubscription = (IccSimSubscription) other;
        // subscriptionId is not compared, so two entries that differ only in that ID are equal.
        return iccId.equals(otherSubscription.iccId) &&
                mcc == otherSubscription.mcc &&
                mnc == otherSubscription.mnc &&
                simSlotIndex == otherSubscription.simSlotIndex &&
                dataActive == otherSubscription.dataActive &&
                smsActive == otherSubscription.smsActive &&
                voiceActive == otherSubscription.voiceActive;
    }
}
