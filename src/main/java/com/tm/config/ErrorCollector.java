/*
 * Collects exceptions passed to recordException into a map keyed by the first stack frame whose
 * class name contains one of the listed package prefixes, plus the exception type and line, and
 * counts repeats. No key is added or counted once ten keys are held. appendReport serializes the
 * collection as JSON through fill, appends it to the caller's builder and then empties the map, so
 * each error appears in one report. Keys and first messages go out Base64 encoded, next to each
 * entry's count and last occurrence time.
 */
package com.tm.config;

import android.util.Base64;

import com.tm.common.Logger;
import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;
import com.tm.network.SystemInfo;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * This class keeps and reports caught exceptions thrown from application classes.
 */
public final class ErrorCollector implements JsonBuildable {
    /**
     * Matched with contains, not as a prefix, so a class name holding one of these strings
     * anywhere counts as application code.
     */
    private final static String[] PACKAGE_PREFIXES = new String[]{"com.tm.",
            "com.ixvoza.netperform."};
    private final static Object LOCK = new Object();

    // Track errors per location and exception type,
    // keyed by filename#classname#methodname#exceptiontype#linenumber
    private final HashMap<String, Entry<String, ErrorEntry>> errorsByKey = new HashMap<String, Entry<String, ErrorEntry>>(10);
    /**
     * Set in the constructor when the runtime simple class name is not "TMErrors"; appendReport
     * uses it to choose between its two report keys.
     */
    private boolean obfuscated;

    ErrorCollector() {
        String className = this.getClass().getSimpleName();
        obfuscated = !className.equals("TMErrors");
    }

    public void recordException(Throwable e) {
        Logger.logException("RO.TMErrors", e);

        try {
            // The size is read once, before the loop; when ten keys are already held, nothing is
            // created or incremented, not even an existing entry.
            int numberOfErrors = errorsByKey.size();
            StackTraceElement[] traces = e.getStackTrace();

            if (traces == null) {
                return;
            }

            for (StackTraceElement original : traces) {
                String className = original.getClassName();

                if (className != null && isAppClass(className)) {
                    String key = original.getFileName() + "#" + className + "#"
                            + original.getMethodName() + "#" + e.getClass().getName() + "#"
                            + original.getLineNumber();
                    String msg = e.toString();

                    Entry<String, ErrorEntry> holder = errorsByKey.get(key);
                    // A new key keeps e.toString() as its message; later hits on the same key only
                    // raise the count and time and keep that first message.
                    ErrorEntry existing = holder != null ? holder.getValue() : new ErrorEntry();

                    if (numberOfErrors < 10) {
                        existing.increment();

                        if (holder != null) {
                            holder.setValue(existing);
                        } else {
                            holder = new AbstractMap.SimpleEntry<String, ErrorEntry>(msg, existing);
                        }

                        synchronized (LOCK) {
                            errorsByKey.put(key, holder);
                        }

                    }

                    // The loop stops at the first application frame whether or not the entry was
                    // stored.
                    break;
                }
            }

        } catch (Exception ex) {
            // Errors raised while building or storing the entry are only logged, so they don't
            // reach the caller.
            Logger.logExceptionWithMessage("TMErrors", ex, "Could not collect error: ");
        }
    }

    private boolean isAppClass(String className) {
        for (String string : PACKAGE_PREFIXES) {
            if (className.contains(string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holding LOCK across fill and clear keeps a put from recordException from landing between
     * serialization and the clear. An empty map appends nothing.
     */
    public void appendReport(StringBuilder content) {
        synchronized (LOCK) {
            if (errorsByKey.size() > 0) {
                JsonObject eListJson = new JsonObject();
                fill(eListJson);

                String errorType = obfuscated ? "exception_obfuscated" : "exception";

                JsonObject jo = new JsonObject();
                jo.putObject(errorType, eListJson);

                content.append(jo.toString());

                errorsByKey.clear();
            }
        }
    }

    @Override
    public void fill(JsonObject jo) {
        // Format marker written ahead of the entries.
        jo.putLong("v", 4L);

        for (Entry<String, Entry<String, ErrorEntry>> entry : errorsByKey.entrySet()) {
            JsonObject eJson = new JsonObject();

            // Key and message bytes are Base64 encoded without line breaks, so the # separators
            // and any message text become one plain token.
            eJson.put("loc", Base64.encodeToString(entry.getKey().getBytes(), Base64.NO_WRAP));

            Entry<String, ErrorEntry> holder = entry.getValue();

            eJson.put("msg", Base64.encodeToString(holder.getKey().getBytes(), Base64.NO_WRAP));

            holder.getValue().fill(eJson);

            jo.putObject("e", eJson);
        }
    }

    private class ErrorEntry implements JsonBuildable {
        int count = 0;
        long lastTime = SystemInfo.getCurrentTimeMillis();

        public void increment() {
            count++;
            lastTime = SystemInfo.getCurrentTimeMillis();
        }

        @Override
        public void fill(JsonObject jo) {
            jo.putLong("cnt", count).putTimestamp("dt", lastTime);
        }
    }
}
