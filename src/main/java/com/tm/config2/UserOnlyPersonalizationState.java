/*
 * User-only personalization state that sets its type and adds nothing to the serialized details.
 */
package com.tm.config2;

public class UserOnlyPersonalizationState extends PersonalizationState
{
    public UserOnlyPersonalizationState()
    {
        type = ConfigType.USER_ONLY;
    }

    @Override
    protected final void appendDetails(StringBuilder result)
    {
        // Empty
    }
}
