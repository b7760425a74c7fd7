/*
 * Wraps a GSM cell reading. The base constructor fills the ASU level and dBm, the dump is kept as
 * the description, and the log entry prints the ASU level under the sg tag.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthGsm;

class GsmSignal extends CellSignal {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    GsmSignal(CellSignalStrengthGsm signalStrength) {
        super(signalStrength);
        if (signalStrength != null) {
            this.label = "GSM";
            this.description = signalStrength.toString();
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        sb.append(RadioLabel.GSM.getLabel());
        sb.append("{").append(asuLevel).append("}");
    }
}
