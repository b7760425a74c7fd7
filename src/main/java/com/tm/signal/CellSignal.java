/*
 * Captures one snapshot of mobile signal strength together with the time, the network subtype, the
 * operator and the active service types, all read when the snapshot is built. A generic
 * SignalStrength is turned into dBm according to the network subtype, falling back to scanning its
 * text dump. fromCellInfo instead picks a radio specific subclass for each CellInfo kind.
 * toLogString writes the timestamp and subtype and lets appendDetails, which subclasses override,
 * add the radio specific part.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.tm.cell.CellRecord;
import com.tm.common.DateUtil;
import com.tm.device.ServiceRegistry;
import com.tm.config.TMCoreMediator;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.system.OperatorInfo;
import com.tm.traffic.sim.ServiceTypeResolver;

import java.util.HashSet;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;

/**
 * Signal strength snapshot. Unset CDMA/EVDO values are -1, an unknown ASU
 * level or dBm is 99.
 */

@SuppressWarnings("WeakerAccess")
public class CellSignal {

    /**
     * Sentinel for an unknown ASU level or dBm. asuToDbm returns it for an ASU of -1 or 99, and
     * isInvalid tests dbm against it.
     */
    private static final int UNKNOWN_DBM = 99;

    /**
     * Raw ASU level. On the SignalStrength path it holds the GSM signal strength.
     */
    int asuLevel;

    /**
     * Signal strength in dBm, or 99 when unknown. SignalHistogram uses it as the bucket key.
     */
    int dbm;

    /**
     * Text dump of the platform reading. toString returns it, the LTE log entry prints it, and the
     * dBm fallbacks parse it.
     */
    String description;

    protected String label = "ROSignalStrength";

    private long timestamp;

    /**
     * TelephonyManager network subtype read at construction. Both extractDbm and appendDetails
     * branch on it.
     */
    private int networkType;

    private HashSet<CellRecord.NetworkType> networkTypes = new HashSet<>();

    private OperatorInfo operator;

    /**
     * Every other constructor, and each subclass, chains to this one, so each snapshot records the
     * subtype, time and operator current at creation.
     */
    public CellSignal() {
        description = "";
        // Both values start at 99, so a snapshot built without a reading reports isInvalid as
        // true.
        asuLevel = getInvalidLevel();
        dbm = getInvalidLevel();
        networkTypes.add(CellRecord.NetworkType.UNKNOWN);
        this.networkType = NetworkTypeResolver.getNetworkSubtype();
        this.timestamp = SystemInfo.getCurrentTimeMillis();
        this.operator = NetworkUtil.getNetworkOperator();
        // Replaces the set built above, so the UNKNOWN entry added above does not survive.
        this.networkTypes = ServiceTypeResolver.getActiveServiceTypes(operator);
    }

    /**
     * Used by the radio specific subclasses. A null reading leaves the ASU level and dBm at 99.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected CellSignal(CellSignalStrength signalStrength) {
        this();
        if (signalStrength != null) {
            asuLevel = signalStrength.getAsuLevel();
            dbm = signalStrength.getDbm();
        }
    }

    /**
     * Built from the whole-device reading. this() must run first because extractDbm reads the
     * networkType it sets. The ASU level comes from the GSM strength, and the CDMA and EVDO values
     * are copied unchanged.
     */
    public CellSignal(SignalStrength signalStrength) {
        this();

        if (signalStrength != null) {
            description = signalStrength.toString();
            asuLevel = signalStrength.getGsmSignalStrength();
            dbm = extractDbm(signalStrength, networkType);
            cdmaDbm = signalStrength.getCdmaDbm();
            cdmaEcio = signalStrength.getCdmaEcio();
            evdoDbm = signalStrength.getEvdoDbm();
            evdoEcio = signalStrength.getEvdoEcio();
            evdoSnr = signalStrength.getEvdoSnr();
        }
    }

    /**
     * Creates the radio specific signal for the given cell info.
     *
     * @param ci cell info
     * @return cell signal
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static CellSignal fromCellInfo(CellInfo ci) {

        CellSignal signal;

        // A null input or an SDK below JELLY_BEAN_MR2 yields a plain snapshot with 99 values,
        // which keeps the WCDMA classes behind the level they target.
        if (ci != null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (ci instanceof android.telephony.CellInfoGsm) {
                android.telephony.CellInfoGsm gsm = (android.telephony.CellInfoGsm) ci;
                signal = new GsmSignal(gsm.getCellSignalStrength());
            } else if (ci instanceof android.telephony.CellInfoWcdma) {
                android.telephony.CellInfoWcdma wcdma = (android.telephony.CellInfoWcdma) ci;
                signal = new WcdmaSignal(wcdma.getCellSignalStrength());
            } else if (ci instanceof android.telephony.CellInfoLte) {
                android.telephony.CellInfoLte lte = (android.telephony.CellInfoLte) ci;
                signal = new LteSignal(lte.getCellSignalStrength());
            } else if (ci instanceof android.telephony.CellInfoCdma) {
                android.telephony.CellInfoCdma cdma = (android.telephony.CellInfoCdma) ci;
                signal = new CdmaSignal(cdma.getCellSignalStrength());
            } else {
                // Unrecognised CellInfo kinds also fall back to an empty snapshot.
                signal = new CellSignal();
            }
        } else {
            signal = new CellSignal();
        }

        return signal;
    }

    /**
     * The CDMA and EVDO values stay -1 unless a SignalStrength or a CDMA reading sets them.
     */
    int cdmaDbm = -1;

    int cdmaEcio = -1;

    int evdoDbm = -1;

    int evdoEcio = -1;

    int evdoSnr = -1;

    public void setOperator(OperatorInfo operator) {
        this.operator = operator;
    }

    public OperatorInfo getOperator() {
        return this.operator;
    }

    /**
     * True only when dbm equals 99, whether it was never set or a lookup failed.
     */
    public boolean isInvalid() {
        return (dbm == getInvalidLevel());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNetworkType() {
        return networkType;
    }

    public int getDbm() {
        return dbm;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Signal strength entry in the rosig{ts{..}nwt{..}...} log format.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("rosig{");
        sb.append("ts{").append(DateUtil.formatTimestamp(timestamp)).append("}");
        sb.append("nwt{").append(networkType).append("}");
        appendDetails(sb);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Picks the tag by subtype. The LTE family prints the whole description, the GSM and WCDMA
     * families print the ASU level, and every other subtype gets the CDMA form cdmaDbm#evdoDbm. An
     * exception is reported and leaves whatever was already appended.
     */
    void appendDetails(StringBuilder sb) {
        try {
            NetworkTypeResolver.NetworkType type = NetworkTypeResolver.NetworkType.fromCode(networkType);
            switch (type) {
                case LTE:
                case LTE_CA:
                case IWLAN:
                    sb.append(RadioLabel.LTE.getLabel());
                    sb.append("{").append(description).append("}");
                    break;
                case GPRS:
                case EDGE:
                case GSM:
                    sb.append(RadioLabel.GSM.getLabel());
                    sb.append("{").append(asuLevel).append("}");
                    break;
                case UMTS:
                case HSDPA:
                case HSUPA:
                case HSPA:
                case HSPAP:
                    sb.append(RadioLabel.WCDMA.getLabel());
                    sb.append("{").append(asuLevel).append("}");
                    break;
                default:
                    sb.append(RadioLabel.CDMA.getLabel());
                    sb.append("{").append(cdmaDbm).append("#").append(evdoDbm).append("}");
                    break;
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Extract the dBm signal strength for the given network type. For 2G/3G
     * and LTE the value may be taken from the description string.
     */
    private int extractDbm(SignalStrength signalStrength, final int ratNw) {
        // Chooses a source by subtype. EHRPD, iDEN and unknown give 99. The GSM and UMTS families
        // convert the GSM ASU value. CDMA and EVDO read their own dBm, and LTE goes to
        // SignalParser. Other subtypes use the ASU value only on a GSM phone. On an exception, the
        // value reached so far is returned.
        if (signalStrength == null) {
            return getInvalidLevel();
        }

        int iDbm = getInvalidLevel();
        int subtype = ratNw;
        try {
            switch (subtype) {
                case NETWORK_TYPE_EHRPD:
                case NETWORK_TYPE_IDEN:
                case NETWORK_TYPE_UNKNOWN:
                    return iDbm;
                case NETWORK_TYPE_GPRS:
                case NETWORK_TYPE_EDGE:
                case NETWORK_TYPE_UMTS:
                case NETWORK_TYPE_HSDPA:
                case NETWORK_TYPE_HSUPA:
                case NETWORK_TYPE_HSPAP:
                case NETWORK_TYPE_HSPA:
                    // For example, ASU 20 gives 20*2-113 = -73, which lies strictly between -113
                    // and -1 and is returned. ASU 99 gives 99 and ASU 0 gives -113; both fail the
                    // test and fall to the text scan.
                    iDbm = asuToDbm(signalStrength.getGsmSignalStrength());
                    if (iDbm < -1 && iDbm > -113) {
                        return iDbm;
                    } else {
                        return extractRatDbm(subtype, signalStrength.toString());
                    }
                case NETWORK_TYPE_1xRTT:
                case NETWORK_TYPE_CDMA:
                    return signalStrength.getCdmaDbm();
                case NETWORK_TYPE_EVDO_0:
                case NETWORK_TYPE_EVDO_A:
                case NETWORK_TYPE_EVDO_B:
                    return signalStrength.getEvdoDbm();
                case NETWORK_TYPE_LTE:
                    return SignalParser.parseSignal(signalStrength.toString());
                default:
                    if (signalStrength.isGsm()) {
                        iDbm = asuToDbm(signalStrength.getGsmSignalStrength());
                    }
                    break;
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return iDbm;
    }

    /**
     * Scans the dump for a number in the class range: -113 to -40 for 2G and 3G, or -120 to -40
     * for 4G. Any other class gives 99, and a result outside -130 to -30 is turned into 99.
     */
    private int extractRatDbm(int subtype, String source) {
        int rssiDbm;
        NetworkTypeResolver.NetworkClass ratFamily = NetworkTypeResolver.getNetworkClass(subtype);
        if (ratFamily == NetworkTypeResolver.NetworkClass.CLASS_2G
                || ratFamily == NetworkTypeResolver.NetworkClass.CLASS_3G) {
            rssiDbm = findValueInRange(source, -40, -113);
        } else if (ratFamily == NetworkTypeResolver.NetworkClass.CLASS_4G) {
            rssiDbm = findValueInRange(source, -40, -120);
        } else {
            return getInvalidLevel();
        }
        if (rssiDbm > -30 || rssiDbm < -130) {
            rssiDbm = getInvalidLevel();
        }
        return rssiDbm;
    }

    /**
     * Splits on single spaces and returns the first token that parses to an integer within [min,
     * max]; note that max comes first in the parameters. The scan runs only when there are more
     * than 13 tokens. Non-numeric tokens are skipped, and 99 means no match.
     */
    private int findValueInRange(String source, int max, int min) {
        String[] values = source.split(" ");
        int iDbm = getInvalidLevel();
        if (values.length > 13) {
            for (String t : values) {
                try {
                    int value = Integer.parseInt(t);
                    if (value <= max && value >= min) {
                        iDbm = value;
                        break;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        }
        return iDbm;
    }

    /**
     * Returns the set itself, so a caller that changes it changes this snapshot.
     */
    public HashSet<CellRecord.NetworkType> getNetworkTypes() {
        return networkTypes;
    }

    /**
     * SignalReporter relies on this check, passing the DATA type, to decide whether a reading is
     * forwarded.
     */
    public boolean supportsNetworkType(CellRecord.NetworkType networkType) {
        return (networkTypes.contains(networkType));
    }

    /**
     * Applies dBm = 2*ASU - 113, so ASU 0 gives -113 and ASU 31 gives -51. An ASU of -1 or 99
     * means unknown and maps to 99.
     */
    private int asuToDbm(int asu) {
        if (asu == -1 || asu == UNKNOWN_DBM) {
            return UNKNOWN_DBM;
        }
        return asu * 2 - 113;
    }

    public int getInvalidLevel() {
        return UNKNOWN_DBM;
    }

    /**
     * Short tags that open the radio part of a log entry. GSM and WCDMA share sg, so the tag alone
     * does not tell them apart.
     */
    enum RadioLabel {

        UNKNOWN("na"),
        GSM("sg"),
        WCDMA("sg"),
        LTE("LTEsig2"),
        CDMA("s1");

        private String label = "";

        RadioLabel(String label) {
            this.label = label;
        }

        String getLabel() {
            return this.label;
        }
    }
}
