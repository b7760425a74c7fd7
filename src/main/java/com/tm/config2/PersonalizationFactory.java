/*
 * Rebuilds a personalization state from its stored JSON: the "t" ordinal picks the subclass, which
 * then reads its own fields through fromJson.
 */
package com.tm.config2;

import com.tm.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationFactory
{
    public static PersonalizationState create(JSONObject jsonObject)
    {
        // Null input, or input without the type key, gives null.
        if (jsonObject == null || !jsonObject.has("t"))
        {
            return null;
        }

        int typeOrdinal = 0;
        PersonalizationState state = null;

        try
        {
            typeOrdinal = jsonObject.getInt("t");
        }
        catch (JSONException e)
        {
            // When "t" cannot be read as an int, typeOrdinal stays 0, the NONE ordinal, which
            // matches neither branch below, so null is returned.
            Logger.logDebug(PersonalizationFactory.class.getSimpleName(), e.getMessage());
        }

        if (typeOrdinal == PersonalizationState.ConfigType.USER_ONLY.ordinal())
        {
            state = new UserOnlyPersonalizationState();
        }
        else if (typeOrdinal == PersonalizationState.ConfigType.GROUP.ordinal())
        {
            state = new GroupPersonalizationState();
        }

        if (state != null)
        {
            state.fromJson(jsonObject);
        }

        return state;
    }
}
