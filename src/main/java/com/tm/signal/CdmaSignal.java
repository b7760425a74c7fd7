/*
 * Wraps a CDMA cell reading. The base constructor fills the ASU level and dBm, then the CDMA and
 * EVDO dBm, Ec/Io and EVDO SNR are copied, and the log entry prints the CDMA and EVDO dBm pair.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;

class CdmaSignal extends CellSignal {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    CdmaSignal(CellSignalStrengthCdma signalStrength) {
        super(signalStrength);

        if (signalStrength != null) {
            this.label = "CDMA";
            this.description = signalStrength.toString();
            // With a null reading, these five fields keep the -1 defaults from CellSignal.
            this.evdoDbm = signalStrength.getEvdoDbm();
            this.evdoEcio = signalStrength.getEvdoEcio();
            this.evdoSnr = signalStrength.getEvdoSnr();
            this.cdmaDbm = signalStrength.getCdmaDbm();
            this.cdmaEcio = signalStrength.getCdmaEcio();
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        sb.append(RadioLabel.CDMA.getLabel());
        sb.append("{").append(cdmaDbm).append("#").append(evdoDbm).append("}");
    }
}
