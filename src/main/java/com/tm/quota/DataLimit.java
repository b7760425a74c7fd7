/*
 * Data-volume quota that adds a direction, a connection type, a limit and a used offset to
 * UsageLimit. toJson and fromJson extend the base record with the short keys dir, con, lim and
 * off.
 */
package com.tm.quota;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLimit extends UsageLimit {

    public enum DataDirection {RX, TX, SUMOF}

    public enum DataConnectionType {MOBILE, WIFI}

    private DataDirection direction = DataDirection.SUMOF;
    private DataConnectionType connectionType = DataConnectionType.MOBILE;

    private long limit = -1;
    private long offset = 0;

    private final String directionKey = "dir";
    private final String connectionKey = "con";
    private final String limitKey = "lim";
    private final String offsetKey = "off";

    public DataLimit() {
        super();
        type = LimitType.DATA;
    }

    @Override
    public boolean isExhausted() {
        // Only a limit of exactly 0 counts as exhausted; the default -1 does not.
        return limit == 0;
    }

    public long getRemaining() {
        // Remaining is limit minus offset, clamped at 0. For example, limit 1000 and offset 300
        // give 700, and limit -1 gives 0.
        return Math.max(limit - offset, 0);
    }

    public long getLimit() {
        return limit;
    }

    public DataDirection getDirection() {
        return direction;
    }

    public DataConnectionType getConnectionType() {
        return connectionType;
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
            json.put(connectionKey, connectionType.ordinal());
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
            // Missing keys read as ordinal 0, giving RX and MOBILE rather than the field default
            // SUMOF for direction, and a limit of -1.
            direction = DataDirection.values()[j.optInt(directionKey, 0)];
            connectionType = DataConnectionType.values()[j.optInt(connectionKey, 0)];
            limit = j.optLong(limitKey, -1);
            offset = j.optLong(offsetKey, 0);
        }
    }
}
