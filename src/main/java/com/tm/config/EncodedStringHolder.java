package com.tm.config;

import java.util.LinkedHashMap;

/**
 * The package allow-list that ConfigKeyResolver checks: scrambled package name to the production
 * (key) and pre-production (value) config of that app. It is a licence check and this build holds
 * no entry, so PRODUCTION resolves no config and PRE_PRODUCTION takes the resolver's default.
 */
class EncodedStringHolder {

    LinkedHashMap<String, ValuePair> entries() {
        // A new, empty map on every call, so a caller may change it and finds no entry.
        return new LinkedHashMap<>();
    }

    /**
     * key holds the production config and value the pre-production one.
     */
    static final class ValuePair {
        private final String key;
        private final String value;

        ValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String getKey() {
            return key;
        }

        String getValue() {
            return value;
        }
    }
}
