package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;

/**
 * Prefers the rsrp value from the dump over getDbm when one can be parsed.
 */
class LteSignal extends CellSignal {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    LteSignal(CellSignalStrengthLte signalStrength) {
        super(signalStrength);
        if (signalStrength != null) {
            label = "LTE";
            description = signalStrength.toString();
            int rsrp = findLteValue("rsrp");
            int absRsrp = Math.abs(rsrp);
            // Accepts only magnitudes 31..199, for example rsrp=-95 replaces dbm. 99 is excluded
            // explicitly because it falls inside that range.
            if (rsrp != getInvalidLevel() && absRsrp > 30 && absRsrp < 200) {
                this.dbm = rsrp;
            }
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        sb.append(RadioLabel.LTE.getLabel());
        sb.append("{").append(description).append("}");
    }

    /**
     * Looks for the LTE signal strength in the dump of SignalStrength
     *
     * @param key
     *            string to search for
     * @return LTE signal strength or invalid level in case of an error
     */
    private int findLteValue(String key) {
        if (description == null || key == null) {
            return getInvalidLevel();
        }
        if (!description.contains(key)) {
            return getInvalidLevel();
        }

        String[] tmp = description.split(" ");

        if (tmp == null) {
            return getInvalidLevel();
        }

        Integer value = getInvalidLevel();

        for (String t : tmp) {
            if (t != null) {
                if (t.contains(key)) {
                    String[] val = t.split("=");
                    if (val != null && val.length == 2) {
                        // A token such as rsrp=abc throws NumberFormatException out of the
                        // constructor.
                        value = Integer.parseInt(val[1]);
                        // Positive values are negated, so rsrp=95 becomes -95.
                        if (value > 0) {
                            value = (value * -1);
                        }
                        break;
                    }
                }
            }
        }
        return value;
    }
}
