package com.tm.json;

import com.tm.common.DateUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Simple JSON Object.
 * Use this class to compose a flat (one value per key only) JSON object, then use string formats (jsonObject.toString()) to build and extract the JSON result.
 * To add complex objects inside, use putObject() method.
 */
public class JsonObject
{
    /**
     * Pairs keep insertion order, and duplicate keys are all kept and written in order.
     */
    private LinkedList<Pair<String, Object>> pairs = new LinkedList<Pair<String, Object>>();

    /**
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putBoolean(String key, boolean value)
    {
        put(key, value);
        return this;
    }

    /**
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putLong(String key, long value)
    {
        put(key, value);
        return this;
    }

    /**
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject put(String key, String value)
    {
        put(key, (Object) value);
        return this;
    }

    public JsonObject put(String key, long value)
    {
        put(key, (Object) value);
        return this;
    }

    /**
     * Adds the supplied JsonObject's pair to this json object.
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putObject(String key, JsonObject value)
    {
        put(key, (Object) value);
        return this;
    }

    /**
     * Fills a new JsonObject from the supplied buildable and adds it under the key.
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putBuilt(String key, JsonBuildable value)
    {
        // The buildable fills a fresh child object, so its keys never collide with this object's
        // keys.
        JsonObject o = new JsonObject();
        value.fill(o);
        putObject(key, o);
        return this;
    }

    /**
     * Puts a delimited list of values.
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putJoined(String key, DelimitedList value)
    {
        put(key, (Object) value);
        return this;
    }

    /**
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     */
    public JsonObject putTimestamp(String key, long value)
    {
        put(key, DateUtil.formatTimestamp(value));
        return this;
    }

    public JsonObject putList(String key, Collection<? extends JsonBuildable> value)
    {
        // Every item fills the same child object, so keys written by several items repeat inside
        // that child rather than forming separate entries.
        JsonObject o = new JsonObject();
        o.fillFrom(value);
        putObject(key, o);
        return this;
    }

    public JsonObject fillFrom(Collection<? extends JsonBuildable> value)
    {
        // A null collection adds nothing and is not an error.
        if(value != null)
        {
            for(JsonBuildable item : value)
            {
            	item.fill(this);
            }
        }
        return this;
    }

    public JsonObject putHashList(String key, Collection<?> value)
    {
        return putDelimited(key, "#", value);
    }



    /**
     * Puts a string of the elements joined with the supplied delimiter.
     * Each object's value is obtained via the toString() overloaded method to get the string to be joined.
     * @param key
     * @param value
     * @return this object's reference to build the next JSON pair
     * @see DelimitedList utility class
     */
    public JsonObject putDelimited(String key, String delimiter, Collection<?> value)
    {
        // A null collection still stores an empty list under the key, written as an empty string
        // value.
        DelimitedList dl = new DelimitedList(delimiter);
        if(value != null)
        {
            dl.appendAll(value);
        }
        put(key, (Object) dl);
        return this;
    }



    /**
     * Returns the JSON string representation of this object.
     * If an exception occurs, it returns an empty string.
     */
    @Override
    public String toString()
    {
        // Writing fails on a null key, which surfaces here as an empty string instead of an
        // exception.
        try
        {
            JsonWriter sb = new JsonWriter();
            writeTo(sb);
            return sb.toString();
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Appends the contents of this json object to the supplied json string builder.
     * @param buffer
     */
    void writeTo(JsonWriter buffer)
    {
        for(Pair<String, Object> entry : pairs)
        {
            // Output has the form key{value}, e.g. put("a","x") then putLong("b",5) gives
            // a{x}b{5}.
            buffer.appendRaw(entry.first).write(entry.second);
        }
    }

    private void put(String key, Object value)
    {
        pairs.add(Pair.of(key, value));
    }

    /**
     * Returns the string values joined with the delimiter ('#' by default).
     */
    public static class DelimitedList
    {
        StringBuilder sb = new StringBuilder();
        private String delimiter = "#";


        public DelimitedList()
        {
        }

        public DelimitedList(String delimiter)
        {
            this.delimiter = delimiter;
        }

        /**
         * @param s
         * @return this object's reference to build the next item
         */
        public DelimitedList append(Object s)
        {
            // The delimiter only goes between items: appending "a", "b", "c" with "#" gives a#b#c.
            if(sb.length() > 0)
            {
                sb.append(delimiter);
            }
            sb.append(s);
            return this;
        }

        /**
         * Appends all objects in the supplied collection to this list.
         * @param items
         * @return this object's reference to build the next item
         */
        public DelimitedList appendAll(Collection items)
        {
            for(Object o : items)
            {
                append(o);
            }
            return this;
        }

        @Override
        public String toString()
        {
            return sb.toString();
        }
    }
}
