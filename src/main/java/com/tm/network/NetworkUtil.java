package com.tm.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.ServiceState;

import com.tm.common.ApnDescriptor;
import com.tm.common.PermissionUtil;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.t.platform.TelephonyProvider;
import com.tm.t.platform.WifiProvider;
import com.tm.prefs.AppPrefs;
import com.tm.system.OperatorInfo;

import java.util.HashSet;
import java.util.List;

/**
 * Utility for network functions
 *
 */
public class NetworkUtil {

    /**
     * Get default gateway IP address of connected wifi network
     *
     * @return address or an empty string if not successful
     */
    public static String getGatewayAddress() {
        WifiProvider mWifiManager = ServiceRegistry.getWifiApi();
        StringBuilder builder = new StringBuilder();
        if (mWifiManager != null) {
            //You must hold the android.Manifest.permission#ACCESS_WIFI_STATE permission 
            // to access the state of Wi-Fi.
            DhcpInfo nInfo = mWifiManager.getDhcpInfo();
            if (nInfo != null) {
                int gateway = nInfo.gateway;

                // The gateway int holds the first octet in its lowest byte, so 0x0101A8C0 prints
                // as 192.168.1.1.
                builder.append((gateway & 0xff)).append(".");
                builder.append((gateway >> 8 & 0xff)).append(".");
                builder.append((gateway >> 16 & 0xff)).append(".");
                builder.append((gateway >> 24 & 0xff));
            }
        }

        // Returns an empty string when there is no wifi provider or no DHCP info.
        return builder.toString();
    }

    /**
     * Checks if wifi is usable
     */
    public static boolean isWifiUsable() {
        boolean retVal = false;
        try {
            NetworkInfoProvider connManager = ServiceRegistry.getConnectivityProvider();
            NetworkInfo ai = connManager.getActiveNetworkInfo();

            boolean isTracing = TMCoreMediator.getSession() != null
                    && TMCoreMediator.getSession().isTracing();

            if (isTracing) {
                // With the screen on, tracing counts as not tracing, so wifi becomes usable again.
                isTracing = !ServiceRegistry.getPowerApi().isScreenOn();
            }

            boolean isAPI23 = PermissionUtil.isDeviceIdleMode();

            if (ai != null) {
                if (ai.isConnected()) {
                    if (ai.getType() == ConnectivityManager.TYPE_WIFI && !isTracing) {
                        retVal = true;
                    } else {
                        // accept the connection if device is NOT roaming, NOT
                        // tracing and NOT API23
                        TelephonyProvider telManager = ServiceRegistry.getSimApi();
                        if (telManager != null) {
                            // A non-wifi connection is accepted only when not roaming, not tracing
                            // and with API23 disabled. Without a telephony provider it is refused.
                            retVal = !isRoamingOn(telManager) && !isTracing && !isAPI23;
                        }
                    }
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return retVal;
    }

    /**
     * @return true if wifi is connected, otherwise false
     */

    public static boolean isWifiConnected() {
        boolean retVal = false;
        try {
            NetworkInfoProvider connManager = ServiceRegistry.getConnectivityProvider();
            NetworkInfo ai = connManager.getActiveNetworkInfo();

            if (ai != null) {
                if (ai.getType() == ConnectivityManager.TYPE_WIFI && ai.isConnected()) {
                    retVal = true;
                }
            }
        } catch (Exception e) {
            // Any exception, including a null connectivity provider, reads as not connected.
            retVal = false;
        }
        return retVal;
    }

    /**
     * Checks if a connection is available and return true if connected over
     * mobile network
     *
     * @return true if connected
     */
    public static boolean isMobileConnected() {

        return isMobileData(true);
    }

    /**
     * Checks if network connection is mobile
     *
     * @param pIsOnline whether the connection must be established
     * @return true if connection type is mobile
     */
    public static boolean isMobileData(boolean pIsOnline) {

        boolean mobile = false;
        int type;

        try {
            final NetworkInfoProvider conn = ServiceRegistry.getConnectivityProvider();
            final NetworkInfo inf = conn.getActiveNetworkInfo();

            if (inf != null) {
                if (!pIsOnline || inf.isConnected()) {
                    type = inf.getType();

                    // Types not listed here leave mobile false.
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:

                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            mobile = true;
                            break;

                        case ConnectivityManager.TYPE_BLUETOOTH:
                        case ConnectivityManager.TYPE_ETHERNET:
                        case ConnectivityManager.TYPE_WIFI:
                            mobile = false;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            mobile = false;
        }
        return mobile;
    }

    /**
     * Checks if the device is roaming while its connection is mobile
     *
     * @param pIsOnline whether the connection must be established
     * @return true if roaming over mobile data
     */
    public static boolean isDataRoaming(boolean pIsOnline) {
        return isMobileData(pIsOnline) && isRoaming();
    }

    /**
     * Return current connectivity state
     */
    public static boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
            NetworkInfoProvider conn = ServiceRegistry.getConnectivityProvider();
            NetworkInfo inf = conn.getActiveNetworkInfo();
            if (inf != null) {
                if (inf.isConnected()) {
                    isConnected = true;
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Get a shared (builder) buffer
     *
     * @return buffer
     */
    public static StringBuilder getSharedBuffer() {
        return TMCoreMediator.getInstance().getSharedBuilder();
    }

    /**
     * Returns a set of APN descriptors
     *
     * @param nContext context used to query the APN tables
     * @return APN descriptors
     */
    public static HashSet<ApnDescriptor> getApnSet(Context nContext) {
        HashSet<ApnDescriptor> nApnDescriptorSet = new HashSet<ApnDescriptor>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Cursor cur = nContext.getContentResolver().query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);
            while (cur != null && cur.moveToNext()) {
                ApnDescriptor nApnDescriptor = new ApnDescriptor();
                nApnDescriptor.setPriority(2);
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    String nColumnName = cur.getColumnName(i);
                    if (nColumnName != null && nColumnName.equals("apn")) {
                        nApnDescriptor.setType(cur.getString(i));
                    } else if (nColumnName != null && nColumnName.equals("name")) {
                        nApnDescriptor.setName(cur.getString(i));
                    }
                }
                nApnDescriptorSet.add(nApnDescriptor);
            }
            if (cur != null) {
                cur.close();
            }

            cur = nContext.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
            while (cur != null && cur.moveToNext()) {
                ApnDescriptor nApnDescriptor = new ApnDescriptor();
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    String nColumnName = cur.getColumnName(i);
                    if (nColumnName != null && nColumnName.equals("apn")) {
                        nApnDescriptor.setType(cur.getString(i));
                    } else if (nColumnName != null && nColumnName.equals("name")) {
                        nApnDescriptor.setName(cur.getString(i));
                    }
                }
                // An APN descriptor equal to one already added is removed and re-added with
                // priority 1, so the preferred APN overrides the current list's priority 2.
                nApnDescriptorSet.remove(nApnDescriptor);
                nApnDescriptor.setPriority(1);
                nApnDescriptorSet.add(nApnDescriptor);
            }
            if (cur != null) {
                cur.close();
            }
        }

        // The active mobile connection's extra info is added with priority 3. This call does not
        // catch a null connectivity provider.
        NetworkInfo conn = ServiceRegistry.getConnectivityProvider().getActiveNetworkInfo();
        if (conn != null) {
            if (conn.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (conn.getExtraInfo() != null) {
                    ApnDescriptor nApnDescriptor = new ApnDescriptor();
                    nApnDescriptor.setPriority(3);
                    nApnDescriptor.setType(conn.getExtraInfo());
                    nApnDescriptor.setName("");
                    nApnDescriptorSet.add(nApnDescriptor);
                }
            }
        }

        return nApnDescriptorSet;
    }

    /**
     * Returns the current preferred connection mode
     *
     * @return mode
     */
    public static int getPreferredNetworkMode() {
        Context nContext = TMCoreMediator.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(nContext.getContentResolver(), //
                    "preferred_network_mode", -1);
        } else {
            return Settings.Global.getInt(nContext.getContentResolver(), //
                    "preferred_network_mode", -1);
        }
    }

    /**
     * Possible settings for data roaming state controlled via system
     * settings.
     */
    public enum RoamingSetting {

        /**
         * Roaming state of setting is unknown.
         */
        UNKNOWN(-1),

        /**
         * Roaming is disabled in setting.
         */
        DISABLED(0),

        /**
         * Roaming is enabled in setting.
         */
        ENABLED(1);

        private final int value;

        RoamingSetting(int value) {
            this.value = value;
        }

        /**
         * See description in the corresponding enum value.
         */
        public int getValue() {
            return value;
        }

        /**
         * Returns a data roaming state according to a transmitted value.
         */
        public static RoamingSetting fromValue(int value) {
            switch (value) {
                case -1: {
                    return UNKNOWN;
                }
                case 0: {
                    return DISABLED;
                }
                case 1: {
                    return ENABLED;
                }
                default: {
                    return UNKNOWN;
                }
            }
        }
    }

    /**
     * Returns the current roaming setting
     *
     * @return Roaming ON or OFF
     */
    @SuppressWarnings("deprecation")
    public static RoamingSetting getDataRoamingState() {
        // -1 is the default when the setting is missing, and it maps to UNKNOWN.
        int oldSettingsMode = RoamingSetting.UNKNOWN.getValue();
        int enabled = oldSettingsMode;
        Context nContext = TMCoreMediator.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enabled = Settings.Secure.getInt(nContext.getContentResolver(),
                    Settings.Secure.DATA_ROAMING, enabled);
        } else {
            enabled = Settings.Global.getInt(nContext.getContentResolver(),
                    Settings.Global.DATA_ROAMING, enabled);
        }

        return RoamingSetting.fromValue(enabled);
    }

    /**
     * Returns the airplane mode setting.
     * <p>
     * 0 = disabled<br>
     * any value >=1 = enabled<br>
     * -1 = not available<br>
     *
     * @return - airplane mode state
     */
    public static int getAirplaneMode() {
        int mode = -1;
        Context nContext = TMCoreMediator.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mode = Settings.System.getInt(nContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, -1);
        } else {
            mode = Settings.Global.getInt(nContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, -1);
        }
        return mode;
    }

    /**
     * Read mobile operator from SIM card, falling back to the ServiceState
     * if the SIM information is not valid.
     *
     * @return information about the operator from SIM card; the last saved
     * value is returned if it is unchanged.
     */
    public static OperatorInfo getSimOperator() {
        final TelephonyProvider telManager = ServiceRegistry.getSimApi();
        return resolveSimOperator(telManager);
    }

    public static OperatorInfo resolveSimOperator(TelephonyProvider telManager) {
        OperatorInfo nSavedSimInfo = AppPrefs.getSimOperatorInfo();
        OperatorInfo nCurSimInfo = buildSimOperator(telManager);

        // if less then valid info - attempt ServiceState
        if (!nCurSimInfo.isValid()) {
            nCurSimInfo = getServiceStateOperator();
        }

        OperatorInfo nResultSimInfo;
        // A changed operator is saved to preferences before being returned. An unchanged one
        // returns the saved instance.
        if (!nSavedSimInfo.equals(nCurSimInfo)) {
            AppPrefs.setSimOperatorInfo(nCurSimInfo);
            nResultSimInfo = nCurSimInfo;
        } else {
            nResultSimInfo = nSavedSimInfo;
        }

        return nResultSimInfo;
    }

    private static OperatorInfo buildSimOperator(TelephonyProvider telManager) {
        OperatorInfo nOperatorInfo;
        nOperatorInfo = new OperatorInfo(OperatorInfo.OperatorSource.SIM);
        // Fields come from the provider getters exactly as they are named, and a null provider
        // leaves them all unset.
        if (telManager != null) {
            nOperatorInfo.setOperatorCode( //
                    telManager.getSimOperator()).setOperatorName( //
                    telManager.getSimOperatorName()).setCountryCode( //
                    telManager.getSimCountryIso());
        }
        return nOperatorInfo;
    }

    private static OperatorInfo getServiceStateOperator() {
        // Tagged with the SIM source even though the values come from the ServiceState.
        OperatorInfo nOperatorInfo =
                new OperatorInfo(OperatorInfo.OperatorSource.SIM);

        ServiceState nSvcState = TMCoreMediator.getInstance().getServiceState();
        if (nSvcState != null) {
            nOperatorInfo.setOperatorCode( //
                    nSvcState.getOperatorNumeric()).setOperatorName( //
                    nSvcState.getOperatorAlphaLong());
        }

        return nOperatorInfo;
    }

    /**
     * Read network operator information from CDMA/GSM network, reliability of
     * this information can be variable depending on signal.
     *
     * @return information about operator with currently strongest coverage
     */
    public static OperatorInfo getNetworkOperator() {
        TelephonyProvider telManager = ServiceRegistry.getSimApi();
        return buildNetworkOperator(telManager);
    }

    public static OperatorInfo buildNetworkOperator(TelephonyProvider telManager) {
        OperatorInfo nOperatorInfo =
                new OperatorInfo(OperatorInfo.OperatorSource.NETWORK);

        if (telManager != null) {
            nOperatorInfo.setOperatorCode(telManager.getNetworkOperator2()).setOperatorName(
                    telManager.getNetworkOperatorName());
        }

        return nOperatorInfo;
    }

    /**
     * Fetches the cell tower that the device is currently registered to
     *
     * @return current cell
     */
    @TargetApi(17)

    public static CellInfo getRegisteredCellInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyProvider manager = ServiceRegistry.getSimApi();
            if (manager != null) {
                List<CellInfo> cellList = manager.getAllCellInfo();
                if (cellList != null) {
                    for (CellInfo nInfo : cellList) {
                        // Returns the first registered cell in list order, or null.
                        if (nInfo.isRegistered()) {
                            return nInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the network capabilities of the active network connection
     *
     * @return network capabilities of the active network connection
     */
    @TargetApi(23)
    public static NetworkCapabilities getActiveNetworkCapabilities() {
        NetworkCapabilities capabilities = null;
        if (ServiceRegistry.getSdkVersion() >= 23) {
            NetworkInfoProvider manager = ServiceRegistry.getConnectivityProvider();
            Network network = ServiceRegistry.getConnectivityProvider().getActiveNetwork2();
            if (network != null) {
                capabilities = manager.getNetworkCapabilities2(network);
            }
        }
        return capabilities;
    }

    /**
     * Return the current device roaming state.
     *
     * @return true if device is in roaming state
     */
    public static boolean isRoaming() {
        TelephonyProvider phoneManager = ServiceRegistry.getSimApi();
        return isRoamingOn(phoneManager);
    }

    /**
     * Return the current device roaming state for the given phone manager.
     */
    public static boolean isRoamingOn(TelephonyProvider phoneManager) {
        return TMCoreMediator.getInstance().getRoamingDetector().isRoaming(phoneManager);
    }

    /**
     * @return mobile data state
     * <p>
     * Possible values:
     * 0 - disabled
     * 1 - enabled
     * other values are reported by the connectivity provider
     */
    public static int getMobileDataEnabled() {
        int dataEnabled = -1;
        if (ServiceRegistry.getSdkVersion() >= 26) {
            // From SDK 26 on the value is only 0 or 1, and a null telephony provider throws here.
            dataEnabled = ServiceRegistry.getSimApi().isDataEnabled() ? 1 : 0;
        } else {
            dataEnabled = ServiceRegistry.getConnectivityProvider().getMobileDataEnabled();
        }
        return dataEnabled;
    }
}
