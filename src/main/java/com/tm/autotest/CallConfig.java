/*
 * Holds call-test settings as key/value pairs in the inherited property bag. Getters fall back to
 * fixed defaults: an outgoing call, zero durations, an empty number, a one-element array holding
 * an empty string, unmuted, and a battery limit of -1. fromJson overwrites only the keys present,
 * so calling it first with defaults and then with task values layers them. toJson writes every
 * key, defaults included, and appendState renders a braced summary showing only the fields of the
 * chosen call direction.
 */
package com.tm.autotest;

import org.json.JSONArray;
import org.json.JSONObject;

import android.text.TextUtils;

import com.tm.common.PropertyBag;
import com.tm.config.TMCoreMediator;

public class CallConfig extends PropertyBag {
    /**
     * Default incoming-number list, also the fallback when that value cannot be read.
     */
    private static final String[] emptyNumbers = new String[]{""};
    /**
     * The call type is stored as its enum ordinal, so MO_CALL is 0 and MT_CALL is 1.
     */
    private static final int defaultCallType = CallType.MO_CALL.ordinal();

    public void setCallType(CallType type) {
        put("core.call.gen", type.ordinal());
    }

    public CallType getCallType() {
        // A stored ordinal outside 0..1 makes this array lookup throw.
        return CallType.values()[getInt("core.call.gen", defaultCallType)];
    }

    public void setMoDuration(long duration) {
        put("core.call.mo.dur", duration);
    }

    /**
     * Durations are in seconds; CallGenerator and AutoTask multiply them by 1000.
     */
    long getMoDuration() {
        return getLong("core.call.mo.dur", 0);
    }

    public void setMoNumber(String number) {
        put("core.call.mo.num", number);
    }

    String getMoNumber() {
        return getString("core.call.mo.num", "");
    }

    public void setMtNumbers(String[] numbers) {
        put("core.call.mt.num", numbers);
    }

    String[] getMtNumbers() {
        return getStringArray("core.call.mt.num", emptyNumbers);
    }

    public void setMtDuration(long duration) {
        put("core.call.mt.dur", duration);
    }

    long getMtDuration() {
        return getLong("core.call.mt.dur", 0);
    }

    public void setMuted(boolean value) {
        put("core.call.mute", value);
    }

    boolean isMuted() {
        return getBoolean("core.call.mute", false);
    }

    /**
     * -1 means no battery check; CallGenerator skips the level test for it.
     */
    int getBatteryLimit() {
        return getInt("core.call.battlimit", -1);
    }

    public void setBatteryLimit(int limit) {
        put("core.call.battlimit", limit);
    }

    public void fromJson(JSONObject source) {
        try {
            // A null or empty source changes nothing.
            if (source == null || source.length() <= 0)
                return;

            if (source.has("core.call.gen")) {
                int ord = source.optInt("core.call.gen", defaultCallType);
                // An out-of-range ordinal throws here and is caught below, so keys after it are
                // not applied.
                setCallType(CallType.values()[ord]);
            }

            if (source.has("core.call.mo.dur")) {
                setMoDuration(source.optLong("core.call.mo.dur", 0));
            }

            if (source.has("core.call.mo.num")) {
                setMoNumber(source.optString("core.call.mo.num", ""));
            }

            if (source.has("core.call.mt.dur")) {
                setMtDuration(source.optLong("core.call.mt.dur", 0));
            }

            if (source.has("core.call.mt.num")) {
                try {
                    // A JSON array is copied element by element; any other value must already be
                    // held as String[], otherwise it falls back to the empty default.
                    Object mtNumbers = source.opt("core.call.mt.num");
                    if (mtNumbers instanceof JSONArray) {
                        JSONArray arr = (JSONArray) mtNumbers;
                        String[] numbers = new String[arr.length()];
                        for (int i = 0; i < arr.length(); i++) {
                            numbers[i] = arr.optString(i, "");
                        }
                        setMtNumbers(numbers);
                    } else {
                        setMtNumbers((String[]) mtNumbers);
                    }
                } catch (Exception ex) {
                    // A value that is neither an array nor a String[] fails the cast and resets
                    // the list to the default, without stopping the rest of the load.
                    setMtNumbers(emptyNumbers);
                }
            }

            if (source.has("core.call.mute")) {
                // Muting is read as an int, with only 1 meaning true, matching the 1 or 0 that
                // toJson writes.
                boolean muted = source.optInt("core.call.mute") == 1;
                setMuted(muted);
            }

            if (source.has("core.call.battlimit")) {
                setBatteryLimit(source.optInt("core.call.battlimit", -1));
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    JSONObject toJson() {
        JSONObject source = new JSONObject();
        try {
            source.put("core.call.gen", getCallType().ordinal());
            source.put("core.call.mo.dur", getMoDuration());
            source.put("core.call.mo.num", getMoNumber());
            source.put("core.call.mt.dur", getMtDuration());
            // The array is put as a String[] value; fromJson accepts that form as well as a JSON
            // array.
            source.put("core.call.mt.num", getMtNumbers());

            source.put("core.call.mute", isMuted() ? 1 : 0);
            source.put("core.call.battlimit", getBatteryLimit());
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return source;
    }

    public void appendState(StringBuilder sb) {
        sb.append("callCfg{");
        sb.append("ct{");
        sb.append(getCallType().ordinal());
        sb.append("}");

        sb.append("mute{");
        sb.append(isMuted() ? 1 : 0);
        sb.append("}");

        sb.append("bl{");
        sb.append(getBatteryLimit());
        sb.append("}");

        // An MO call shows the single outgoing number; any other type shows the incoming list
        // joined with |, e.g. {"111","222"} gives msisdn{111|222}.
        if (getCallType() == CallType.MO_CALL) {
            sb.append("dur{");
            sb.append(getMoDuration());
            sb.append("}");

            sb.append("msisdn{");
            sb.append(getMoNumber());
            sb.append("}");
        } else {
            String s = TextUtils.join("|", getMtNumbers());

            sb.append("dur{");
            sb.append(getMtDuration());
            sb.append("}");

            sb.append("msisdn{");
            sb.append(s);
            sb.append("}");
        }

        sb.append("}");
    }

    public enum CallType {
        MO_CALL,
        MT_CALL

    }

}
