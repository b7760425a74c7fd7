package com.tm.calllog;

import com.tm.common.DataCodec;
import com.tm.common.DateUtil;
import com.tm.l.b.phone.PhoneNumberInfo;
import com.tm.l.b.phone.PhoneNumberParser;

import java.util.Locale;

/**
 * One row of the platform call log: start time, duration in seconds, CallLog.Calls type (1
 * incoming, 2 outgoing, 3 missed, ...) and number. The number itself is never written; classify()
 * derives its kind, direction and area prefix against the SIM's country.
 */
public class CallLogEntry {

    private final long timeStamp;
    private final int duration;
    private final int type;
    private final String number;
    private final String simCountry;
    /**
     * appendTo writes what this holds; before classify() it is a fresh PhoneNumberInfo.
     */
    private PhoneNumberInfo numberInfo = new PhoneNumberInfo();

    CallLogEntry(long timeStamp, int duration, int type, String number, String simCountry) {
        this.timeStamp = timeStamp;
        this.duration = duration;
        this.type = type;
        this.number = number;
        // Null becomes "". Upper-casing with Locale.US keeps the country code the same whatever
        // the device locale.
        this.simCountry = simCountry == null ? "" : simCountry.toUpperCase(Locale.US);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    /** CRC-64 of the number as hex, so numbers can be compared without being stored; null without one. */
    public String getHashedNumber() {
        // An empty number gives null as well.
        return number == null || number.isEmpty() ? null : DataCodec.hashHex(number, 1);
    }

    public void classify() {
        // Each call replaces the info with a fresh parse of the raw number against the SIM
        // country.
        numberInfo = new PhoneNumberParser().parseNumber(number, simCountry);
    }

    /**
     * Writes Tcl{ts{..}ty{..}du{..}nt{number type}cd{national 1, international 0}pf{area prefix}}.
     */
    public void appendTo(StringBuilder sb) {
        sb.append("Tcl{");
        sb.append("ts{").append(DateUtil.formatTimestamp(timeStamp)).append('}');
        sb.append("ty{").append(type).append('}');
        sb.append("du{").append(duration).append('}');
        sb.append("nt{").append(numberInfo.getNumberType().getValue()).append('}');
        sb.append("cd{").append(numberInfo.getCallDirection().getValue()).append('}');
        sb.append("pf{").append(numberInfo.getPrefix()).append('}');
        sb.append('}');
    }
}
