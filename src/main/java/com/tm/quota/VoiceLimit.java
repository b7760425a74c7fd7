/*
 * Voice-call quota that adds a call direction, a limit and an offset to UsageLimit. It also keeps
 * a TimeRounder whose minimum and step are saved under tf and tn beside the base fields.
 * UsageLimitManager passes the first voice limit's rounder to the history loader.
 */
package com.tm.quota;

import com.tm.config.TMCoreMediator;
import com.tm.traffic.history.TimeRounder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice limit in minutes; the rounding settings in rounder are persisted with the limit.
 */
public class VoiceLimit extends UsageLimit {

    public enum VoiceDirection { MO, MT, SUMOF }

    private VoiceDirection direction = VoiceDirection.MO;
    private TimeRounder rounder = new TimeRounder();

    private long limit = -1;
    private long offset = 0;

    private final String directionKey = "dir";
    private final String tfKey = "tf";
    private final String tnKey = "tn";
    private final String limitKey = "limit";
    private final String offsetKey = "off";

    public VoiceLimit() {
        super();
        type = LimitType.VOICE;
    }

    @Override
    public boolean isExhausted() {
       // Only a limit of exactly 0 counts as exhausted.
       return limit == 0;
    }

    public TimeRounder getRounder() {
        return rounder;
    }

    public long getLimit() {
        return limit;
    }

    public long getRemaining() {
        // Remaining is limit minus offset, clamped at 0. For example, limit 120 and offset 30
        // leave 90 minutes.
        return Math.max(limit - offset, 0);
    }

    public VoiceDirection getDirection() {
        return direction;
    }

    @Override
    public void resetUsage() {
        offset = 0;
    }

    @Override
    void toJson() {
        super.toJson();
        try {
            json.put(directionKey, direction.ordinal());
            json.put(limitKey, limit);
            json.put(offsetKey, offset);
            // tf and tn are written only when a rounder is present.
            if (rounder != null) {
                json.put(tfKey, rounder.getMinimum());
                json.put(tnKey, rounder.getStep());
            }
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    void fromJson(JSONObject j) {
        super.fromJson(j);
        if (j != null) {
            direction = VoiceDirection.values()[j.optInt(directionKey, 0)];
            // A missing limit reads as 0, which isExhausted reports as exhausted. Missing tf and
            // tn set the rounder's minimum and step to 0.
            limit = j.optLong(limitKey, 0);
            offset = j.optLong(offsetKey, 0);
            if (rounder != null) {
                rounder.setMinimum(j.optInt(tfKey, 0));
                rounder.setStep(j.optInt(tnKey, 0));
            }
        }
    }

}
