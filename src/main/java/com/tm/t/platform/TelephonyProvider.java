package com.tm.t.platform;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellState;
import com.tm.qos.ServiceStateHolder;

import java.util.List;

/**
 * Telephony queries; forSubscription returns a provider bound to one subscription and needs API
 * 24.
 */
public interface TelephonyProvider {

    void endCall();

    ServiceStateHolder getServiceState2();

    String getNetworkOperator2();

    String getDeviceIdForSlot(int i);

    void listen(PhoneStateListener phoneStateListener, int flags);

    void dial(String number);

    int getPhoneType();

    String getSubscriberIdForSlot(int i);

    int getDataNetworkType();

    /**
     * Returns a provider whose queries apply to the given subscription only.
     */
    @TargetApi(24)
    TelephonyProvider forSubscription(int i);

    String getDeviceId();

    Boolean isRoaming();

    CellState getSignalInfo();

    String getSubscriberId();

    String getSimSerialNumber();

    int getSimStateCode();

    int getNetworkClass();

    String getLine1Number();

    String getVoiceMailNumber();

    String getCarrierName();

    String getNetworkCountry();

    int getCellId();

    List<CellInfo> getAllCellInfo();

    int getLac();

    String getSimCountryIso();

    boolean hasIccCard();

    List<NeighboringCellInfo> getNeighboringCellInfo();

    String getDeviceSoftwareVersion();

    /**
     * Cell info list needing API 17; callers must check the SDK level first.
     */
    @TargetApi(17)
    List<CellInfo> getAllCellInfoList();

    boolean isNetworkRoaming();

    int getDataActivity();

    @TargetApi(26)
    boolean isDataEnabled();

    @TargetApi(22)
    boolean isWifiCallingAvailable();
}
