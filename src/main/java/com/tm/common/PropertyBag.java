package com.tm.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed key/value settings. A getter returns the stored value when it has the getter's type (or
 * is a number that widens to it without loss: int to long, int or long to double) and the
 * caller's default for a missing key or a value of another type.
 */
public abstract class PropertyBag {

    private final Map<String, Object> values = new HashMap<>();

    protected void put(String key, String value) {
        // A put replaces any earlier value under the key, even one of another type. A getter of
        // the old type then returns its default.
        values.put(key, value);
    }

    protected void put(String key, boolean value) {
        values.put(key, value);
    }

    protected void put(String key, int value) {
        values.put(key, value);
    }

    protected void put(String key, long value) {
        values.put(key, value);
    }

    protected void put(String key, double value) {
        values.put(key, value);
    }

    protected void put(String key, String[] value) {
        // The array is stored as given, so later changes by the caller show in later reads.
        values.put(key, value);
    }

    protected String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    protected int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Only an Integer counts; a stored long is not narrowed, and the default is returned.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    protected long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        // Integer and Long only; a stored double gives the default rather than being truncated.
        return value instanceof Long || value instanceof Integer ? ((Number) value).longValue() : defaultValue;
    }

    protected double getDouble(String key, double defaultValue) {
        Object value = values.get(key);
        // Any stored number counts. A long beyond 2^53 may lose precision here.
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    protected String[] getStringArray(String key, String[] defaultValue) {
        Object value = values.get(key);
        return value instanceof String[] ? (String[]) value : defaultValue;
    }

    /** Version of the settings; subclasses with a version of their own override both. */
    public int getVersionCode() {
        return 0;
    }

    public String getVersionName() {
        return "";
    }
}
