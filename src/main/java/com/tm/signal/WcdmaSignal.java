/*
 * Wraps a WCDMA cell reading the same way as the GSM one. The base constructor fills the ASU level
 * and dBm, the dump becomes the description, and the log entry prints the ASU level under the sg
 * tag.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthWcdma;

public class WcdmaSignal extends CellSignal {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WcdmaSignal(CellSignalStrengthWcdma signalStrength) {
        super(signalStrength);
        if (signalStrength != null) {
            this.label = "WCDMA";
            this.description = signalStrength.toString();
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        sb.append(RadioLabel.WCDMA.getLabel());
        sb.append("{").append(asuLevel).append("}");
    }
}
