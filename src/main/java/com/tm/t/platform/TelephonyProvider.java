/*
 * Narrow view of Android telephony. It covers call control, service and cell state, operator and
 * SIM details, subscriber and device ids (also per slot), data state and activity, phone-state
 * listening, and dual-SIM and carrier-privilege queries. Methods marked with TargetApi need at
 * least that API level.
 */
package com.tm.t.platform;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellState;
import com.tm.qos.ServiceStateHolder;

import java.util.List;

public interface TelephonyProvider {

    void endCall();

    ServiceStateHolder getServiceState2();

    String getNetworkOperator2();

    /**
     * Takes a slot index, while getDeviceId reads the default one.
     */
    String getDeviceIdForSlot(int i);

    /**
     * The flags select which PhoneStateListener events are delivered.
     */
    void listen(PhoneStateListener phoneStateListener, int flags);

    void dial(String number);

    int getNetworkType();

    String getSubscriberIdForSlot(int i);

    int getDataState();

    @TargetApi(24)
    TelephonyProvider forSubscription(int i);

    String getSimOperator();

    /**
     * Returns a boxed Boolean, unlike the other flags, so an implementation can return null when
     * roaming is unknown.
     */
    Boolean isRoaming();

    CellState getCellState();

    String getSubscriberId();

    String getDeviceId();

    int getDataActivity();

    int getSimState();

    String getSimCountryIso();

    String getSimOperatorName();

    String getNetworkCountryIso();

    String getNetworkOperatorName();

    int getCallState();

    List<CellInfo> getAllCellInfo();

    int getPhoneType();

    String getDeviceSoftwareVersion();

    boolean hasIccCard();

    List<NeighboringCellInfo> getNeighboringCellInfo();

    String getMultiSimConfiguration();

    @TargetApi(17)
    List<CellInfo> getAllCellInfoList();

    boolean isDualSimActive();

    int getSubscriptionId();

    @TargetApi(26)
    boolean isDataEnabled();

    @TargetApi(22)
    boolean hasCarrierPrivileges();
}
