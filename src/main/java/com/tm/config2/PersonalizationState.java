/*
 * Base personalization record made of a type, a creation timestamp, a status, a result flag and
 * three y flags. It is stored as compact JSON with short keys and reported as a braced text block.
 * Subclasses fix the type in their constructor and add details through appendDetails, which
 * serialize calls inside its braces. Identity is the type plus the timestamp.
 */
package com.tm.config2;

import com.tm.config.TMCoreMediator;
import com.tm.common.DateUtil;
import com.tm.network.SystemInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationState
{
    /**
     * Ordinals are persisted under "t" and reported in type{}, so the constants must keep their
     * order.
     */
    public enum ConfigType
    {
        NONE,		// Not defined
        USER_ONLY,
        GROUP
    }
    /**
     * Ordinals are persisted under "s" and reported in state{}, so the constants must keep their
     * order.
     */
    public enum PersonalizationStatus
    {
        OFF_MANUAL,
        OFF_REMOTE,
        ON,
        UPDATED
    }

    public ConfigType type = ConfigType.NONE;
    private long timestamp = 0;
    public PersonalizationStatus status = PersonalizationStatus.OFF_MANUAL;
    /**
     * Package-private and read by PersonalizationManager, where true makes a disabled state clear
     * the random ids.
     */
    boolean resultFlag = false;
    public boolean y2Enabled = false;
    public boolean y1Enabled = false;
    public boolean y3Enabled = false;
    public String extraText = "";
    private String timestampKey = "ts";
    private String y1Key = "y1";
    private String y2Key = "y2";
    private String y3Key = "y3";
    private String statusKey = "s";
    private String resultKey = "res";

    PersonalizationState()
    {
        // The creation time, together with type, forms the identity used by equals and hashCode.
        timestamp = SystemInfo.getCurrentTimeMillis();
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof PersonalizationState))
        {
            return false;
        }

        PersonalizationState state = (PersonalizationState) object;

        // Two states with the same type and timestamp are equal whatever their status or flags.
        return state.timestamp == timestamp && state.type == type;
    }

    @Override
    public int hashCode()
    {
        int result = type.hashCode();
        // Folds the 64-bit timestamp into an int and mixes it with the type, the same fields
        // equals compares.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    JSONObject toJson()
    {
        // False flags are left out instead of written as 0, and fromJson then keeps the default
        // false.
        JSONObject json = new JSONObject();

        try
        {
            json.put("t", type.ordinal());
            json.put(timestampKey, timestamp);
            json.put(statusKey, status.ordinal());
            if (resultFlag)
            {
                json.put(resultKey, 1);
            }
            if (y2Enabled)
            {
                json.put(y2Key, 1);
            }
            if (y1Enabled)
            {
                json.put(y1Key, 1);
            }
            if (y3Enabled)
            {
                json.put(y3Key, 1);
            }
        }
        catch (JSONException e)
        {
            TMCoreMediator.reportException(e);
        }

        return json;
    }

    void fromJson(JSONObject jsonObject)
    {
        try
        {
            // Absent keys keep their current values. An ordinal outside an enum's range throws
            // ArrayIndexOutOfBoundsException, which this catch does not handle, so the exception
            // reaches the caller.
            if (jsonObject.has("t"))
            {
                type = ConfigType.values()[jsonObject.getInt("t")];
            }
            if (jsonObject.has(timestampKey))
            {
                timestamp = jsonObject.getLong(timestampKey);
            }
            if (jsonObject.has(y2Key))
            {
                y2Enabled = jsonObject.getInt(y2Key) == 1;
            }
            if (jsonObject.has(y1Key))
            {
                y1Enabled = jsonObject.getInt(y1Key) == 1;
            }
            if (jsonObject.has(y3Key))
            {
                y3Enabled = jsonObject.getInt(y3Key) == 1;
            }
            if (jsonObject.has(statusKey))
            {
                status = PersonalizationStatus.values()[jsonObject.getInt(statusKey)];
            }
            if (jsonObject.has(resultKey))
            {
                resultFlag = jsonObject.getInt(resultKey) == 1;
            }
        }
        catch (JSONException e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    final String serialize()
    {
        // For example, a USER_ONLY state with only y1 on and status ON gives
        // {v{3}acTs{...}type{1}y1En{1}y2En{0}y3En{0}state{2}res{0}}, with subclass details placed
        // before the final brace.
        StringBuilder result = new StringBuilder(1024);

        result.append("{");
        result.append("v{").append(3).append("}");
        result.append("acTs{").append(DateUtil.formatDate(new Date(timestamp))).append("}");
        result.append("type{").append(type.ordinal()).append("}");
        result.append("y1En{").append(y1Enabled ? 1 : 0).append("}");
        result.append("y2En{").append(y2Enabled ? 1 : 0).append("}");
        result.append("y3En{").append(y3Enabled ? 1 : 0).append("}");
        result.append("state{").append(status.ordinal()).append("}");
        result.append("res{").append(resultFlag ? 1 : 0).append("}");
        appendDetails(result);
        result.append("}");

        return result.toString();
    }

    protected abstract void appendDetails(StringBuilder result);
}
