/*
 * SMS-count quota that adds a direction, a limit and an offset to UsageLimit and stores them under
 * dir, limit and off. Its remaining count is limit minus offset, clamped at 0.
 */
package com.tm.quota;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLimit extends UsageLimit {

    public enum SmsDirection {SENT, RECEIVED, SUMOF}

    private SmsDirection direction = SmsDirection.SENT;
    private long limit = -1;
    private long offset = 0;
    private final String directionKey = "dir";
    private final String limitKey = "limit";
    private final String offsetKey = "off";

    public SmsLimit() {
        super();
        type = LimitType.SMS;
    }

    @Override
    public boolean isExhausted() {
        // Only a limit of exactly 0 counts as exhausted.
        return limit == 0;
    }

    public long getRemaining() {
        return Math.max(limit - offset, 0);
    }

    public long getLimit() {
        return limit;
    }

    public SmsDirection getDirection() {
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
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    void fromJson(JSONObject j) {
        super.fromJson(j);
        if (j != null) {
            // A missing direction reads as SENT. A missing limit reads as 0, unlike the field
            // default -1, so isExhausted then reports true.
            direction = SmsDirection.values()[j.optInt(directionKey, 0)];
            limit = j.optLong(limitKey, 0);
            offset = j.optLong(offsetKey, 0);
        }
    }

}
