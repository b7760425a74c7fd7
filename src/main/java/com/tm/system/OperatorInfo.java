/*
 * Holds an operator's identity: its source (SIM or network), MCC, MNC, operator code string, name
 * and country code. Setters return this so calls can be chained. setOperatorCode stores the string
 * and parses the MCC and MNC out of it, while getOperatorCode rebuilds the string whenever it
 * disagrees with valid MCC and MNC. isValid (MCC above 0, MNC at least 0) gates getPlmn, getMccMnc
 * and equality. toJson and fromJson carry the fields under the keys "type", "mcc", "mnc", "op",
 * "opName" and "cc".
 */
package com.tm.system;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorInfo {

    public enum OperatorSource {
        /**
         * These codes are what toJson writes under "type"; fromCode maps any code other than 0 or
         * 1 to UNKNOWN.
         */
        UNKNOWN(-1), SIM(0), NETWORK(1);

        private final int code;

        OperatorSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static OperatorSource fromCode(int code) {
            switch(code) {
                case 0:
                    return SIM;
                case 1:
                    return NETWORK;
                default:
                    return UNKNOWN;
            }
        }

    }

    private OperatorSource source = OperatorSource.UNKNOWN;

    /**
     * -1 marks an unknown value; isValid rejects it.
     */
    private int mcc = -1;
    private int mnc = -1;

    /**
     * Strings start empty and the setters ignore null, so equals and hashCode can call methods on
     * them directly.
     */
    private String operatorCode = "";
    private String operatorName = "";
    private String countryCode = "";

    public OperatorInfo() {
    }

    public OperatorInfo(OperatorSource source) {
        this.source = source;
    }

    public int getMcc() {
        return mcc;
    }

    public OperatorInfo setMcc(int mcc) {
        this.mcc = mcc;
        return this;
    }

    public int getMnc() {
        return mnc;
    }

    public OperatorInfo setMnc(int mnc) {
        this.mnc = mnc;
        return this;
    }

    public String getOperatorCode() {
        // When MCC/MNC are valid and the stored string does not hold them, the code is rebuilt
        // from them; MNC then has no zero padding, so 262 and 1 give "2621". "26201" is kept.
        if(mcc > 0 && mnc >= 0 && !operatorCode.matches(mcc + "0*" + mnc)) {
            // The rebuilt value is written back into the field, so calling this getter, which
            // equals, hashCode and toJson all do, changes the stored operator code.
            operatorCode = "" + mcc + mnc;
        }
        return operatorCode;
    }

    public OperatorInfo setOperatorCode(String operatorCode) {
        if (operatorCode != null) {
            // The string is kept as given even when parsing it fails.
            this.operatorCode = operatorCode;
            parseOperatorCode(operatorCode);
        }
        return this;
    }

    private void parseOperatorCode(String operatorCodeStr) {
        try {
            // "26201" gives MCC 262 and MNC 1, because "01" parses as 1. Strings shorter than 4
            // characters leave MCC and MNC unchanged. For "262ab" the MCC is set to 262 before the
            // MNC parse fails, the old MNC stays, and the error is logged.
            if (operatorCodeStr != null && operatorCodeStr.length() >= 4) {
                mcc = Integer.parseInt(operatorCodeStr.substring(0, 3));
                mnc = Integer.parseInt(operatorCodeStr.substring(3));
            }
        } catch (Exception e) {
            Logger.logErrorFor(OperatorInfo.class, e);
        }
    }

    public String getOperatorName() {
        return operatorName;
    }

    public OperatorInfo setOperatorName(String operatorName) {
        if (operatorName != null) {
            this.operatorName = operatorName;
        }
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public OperatorInfo setCountryCode(String countryCode) {
        if (countryCode != null) {
            this.countryCode = countryCode;
        }
        return this;
    }

    public String getPlmn() {
        String plmn = "";
        // MCC 262 with MNC 1 gives "26201", MNC 10 gives "26210", and MCC 310 with MNC 260 gives
        // "310260". An invalid pair gives "".
        if(mcc > 0 && mnc >= 0) {
            plmn = String.valueOf(mcc);
            if(mnc < 10) {
                // Single-digit MNCs are padded to two digits; a three-digit MNC below 10, such as
                // 001, cannot be told apart here and also becomes two digits.
                plmn += '0' + String.valueOf(mnc);
            } else {
                plmn += String.valueOf(mnc);
            }
        }
        return plmn;
    }

    /**
     * The PLMN as a number, 26201 for 262 and 1; -1 while MCC/MNC are unknown.
     */
    public int getMccMnc() {
        return isValid() ? Integer.parseInt(getPlmn()) : -1;
    }

    /**
     * Log form mcc{..}mnc{..}n{..}cc{..}; braces in the name are replaced, as they delimit the log.
     */
    public String toLogString() {
        return "mcc{" + mcc + "}mnc{" + mnc + "}n{" + operatorName.replace("{", "(").replace("}", ")")
                + "}cc{" + countryCode + "}";
    }

    public boolean isValid() {
        // A zero MNC is valid, but the MCC must be positive.
        return mcc > 0 && mnc >= 0;
    }

    @Override
    public boolean equals(Object obj) {

        // Null and objects of other types leave other null, so equals returns false.
        OperatorInfo other = null;
        if (obj instanceof OperatorInfo) {
            other = (OperatorInfo) obj;
        }

        // An invalid other never equals anything, including itself; MCC and MNC are compared
        // through getOperatorCode, which holds them once they are known.
        return other != null
                && other.isValid()
                && other.source.equals(source)
                && other.getOperatorCode().equals(getOperatorCode())
                && other.operatorName.equals(operatorName)
                && other.countryCode.equals(countryCode);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Since getOperatorCode can rewrite the stored code, the
        // hash follows the rebuilt value.
        int hash = 2;
        hash = 3 * (hash + getOperatorCode().hashCode());
        hash = 5 * (hash + operatorName.hashCode());
        hash = 7 * (hash + countryCode.hashCode());
        hash = hash + source.hashCode();
        return hash;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Writes the raw MCC and MNC even when they are -1; fromJson reads back the same keys.
            json.put("type", source.getCode());
            json.put("mcc", mcc);
            json.put("mnc", mnc);
            // getOperatorCode is used rather than the field, so a valid MCC/MNC that the stored
            // string does not hold wins over it.
            json.put("op", getOperatorCode());
            json.put("opName", operatorName);
            json.put("cc", countryCode);
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }

        return json;
    }

    public static OperatorInfo fromJson(String data) {
        // Null or empty input, or JSON that cannot be parsed, returns an UNKNOWN-source object
        // with all defaults. Parsing throws before any field is assigned, so no partial values
        // remain.
        OperatorInfo opInfo = new OperatorInfo(OperatorSource.UNKNOWN);
        if (data != null && data.length() > 0) {
            try {
                JSONObject json = new JSONObject(data);

                opInfo.source = OperatorSource.fromCode(json.optInt("type", -1));
                opInfo.mcc = json.optInt("mcc", -1);
                opInfo.mnc = json.optInt("mnc", -1);
                // Assigned directly, without setOperatorCode, so MCC and MNC come only from their
                // own keys and are not parsed from this string.
                opInfo.operatorCode = json.optString("op", "");
                opInfo.operatorName = json.optString("opName", "");
                opInfo.countryCode = json.optString("cc", "");

            } catch (JSONException e) {
                TMCoreMediator.reportException(e);
            }
        }
        return opInfo;
    }

}
