package com.tm.json;

/**
 * Represents a JSON object that has to be filled into a parent JSON object.
 */
public interface JsonBuildable
{
    /**
     * Fill in all data required for this object in the supplied JsonObject.
     */
    void fill(JsonObject out);
}
