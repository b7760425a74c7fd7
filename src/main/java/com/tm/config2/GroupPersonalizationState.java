/*
 * Group variant of the personalization state that adds an optional format id to the base JSON, to
 * the fields read back from JSON and to the serialized detail text. The id is written only when it
 * is non-empty, so a state without one round-trips in the plain base form.
 */
package com.tm.config2;

import android.text.TextUtils;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPersonalizationState extends PersonalizationState
{
    private String formatId = "";

    public GroupPersonalizationState()
    {
        super();
        // The type is set after super() to replace the base default of NONE;
        // PersonalizationFactory picks this class by the same ordinal.
        type = ConfigType.GROUP;
    }

    @Override
    JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            if (!TextUtils.isEmpty(formatId))
            {
                json.put("fmtId", formatId);
            }
        }
        catch (JSONException e)
        {
            TMCoreMediator.reportException(e);
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject jsonObject)
    {
        super.fromJson(jsonObject);
        try
        {
            // A missing key keeps the current value, which is empty by default.
            if (jsonObject.has("fmtId"))
            {
                formatId = jsonObject.getString("fmtId");
            }
        }
        catch (JSONException e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    protected final void appendDetails(StringBuilder result)
    {
        if (result == null)
        {
            return;
        }
        if (!TextUtils.isEmpty(formatId))
        {
            // Adds for example fmtId{abc}, which serialize() places after the base fields and
            // before its closing brace.
            result.append("fmtId{").append(formatId).append("}");
        }
    }
}
