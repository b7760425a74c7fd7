/*
 * Adapts TelephonyManager to the telephony provider interface. Guarded getters fall back to empty
 * strings, 0, false, null or empty lists when the manager or phone-state permission is missing. A
 * Context-built instance looks up its manager lazily and has subscription id -1.
 * createForSubscription returns a second instance bound to a per-subscription manager and id, and
 * getNetworkOperator2 uses that id to choose its path. Cell lookups combine the dual-SIM manager
 * from TMCoreMediator with registered CellInfo entries, and hidden platform methods are reached by
 * reflection up to O.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.ReflectionHelper;
import com.tm.config.TMCoreMediator;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.qos.ServiceStateHolder;
import com.tm.system.OperatorInfo;
import com.tm.traffic.sim.DualSimManager;
import com.tm.traffic.sim.SimSubscription;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class TelephonyWrapper implements com.tm.t.platform.TelephonyProvider {
    /**
     * Null in instances built by the private constructor, which receive their manager directly
     * instead of looking it up.
     */
    private Context context;
    private TelephonyManager telephonyManager;

    /**
     * -1 means not bound to a subscription; createForSubscription sets a value of 0 or more, which
     * getNetworkOperator2 and getSubscriptionId read.
     */
    private int subscriptionId = -1;

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public com.tm.t.platform.TelephonyProvider forSubscription(int subscriptionId) {
        return createForSubscription(subscriptionId);
    }

    TelephonyWrapper(Context context) {
        this.context = context;
    }

    /**
     * Used by createForSubscription; the context stays null here.
     */
    private TelephonyWrapper(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
    }

    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * A bound instance (id above -1) goes through getNetworkOperatorForSubscription; an unbound
     * one reads its own manager. Example: an instance from createForSubscription(2) takes the
     * first branch.
     */
    @Override
    public String getNetworkOperator2() {
        if (subscriptionId > -1) {
            return getNetworkOperatorForSubscription(subscriptionId);
        } else if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkOperator();
        }
        return "";
    }

    /**
     * Below O with dual SIM active, calls the hidden getNetworkOperator(int) by reflection, using
     * the subscription id as the argument. Otherwise it reads this instance's manager, which for a
     * bound instance already belongs to that subscription. Example: SDK 25 with dual SIM and id 1
     * uses reflection, while SDK 26 reads the manager directly.
     */
    private String getNetworkOperatorForSubscription(int subscriptionId) {
        int sdkVersion = ServiceRegistry.getSdkVersion();
        if (isDualSimActive() &&
                sdkVersion < Build.VERSION_CODES.O) {
            return invokeTelephonyMethod("getNetworkOperator", subscriptionId);
        }
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkOperator();
        }
        return "";
    }

    @Override
    public String getSimOperator() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimOperator();
        }
        return "";
    }

    /**
     * Boxed Boolean, so that null can mean no manager, as distinct from false.
     */
    @Override
    public Boolean isRoaming() {
        if (getTelephonyManager() != null) {
            return telephonyManager.isNetworkRoaming();
        }
        return null;
    }

    /**
     * With dual SIM active, the first cached DATA cell record wins. If there is none, O and later
     * choose among the registered CellInfo entries. Older versions build a CellState from the cell
     * location plus the network operator code, name and country.
     */
    @Override
    public CellState getCellState() {
        if (isDualSimActive()) {
            CellState cellState = getDataCell();
            if (cellState != null) {
                return cellState;
            }
        }

        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
            return getCellFromAllCellInfo();
        }
        OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.OperatorSource.NETWORK)
                .setOperatorCode(getTelephonyManager().getNetworkOperator())
                .setOperatorName(getTelephonyManager().getNetworkOperatorName())
                .setCountryCode(getTelephonyManager().getNetworkCountryIso());
        return CellState.fromLocation(getTelephonyManager().getCellLocation(), operatorInfo);
    }

    /**
     * Takes the first record that CellInfoCache.scanCells returns for DATA; an empty list gives
     * null, so getCellState moves on to its other paths.
     */
    private CellState getDataCell() {
        List<CellRecord> cellRecords = com.tm.trace.CellInfoCache.scanCells(CellRecord.NetworkType.DATA);
        if (!cellRecords.isEmpty()) {
            return cellRecords.get(0).getCellState();
        }
        return null;
    }

    @Override
    public boolean isDualSimActive() {
        DualSimManager dualSimManager = TMCoreMediator.getInstance().getDualSimManager();
        // True only when a dual-SIM manager exists, is active, and the SDK is at least
        // JELLY_BEAN_MR2.
        return dualSimManager != null && dualSimManager.isActive() && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void listen(PhoneStateListener phoneStateListener, int events) {
        if (getTelephonyManager() != null) {
            telephonyManager.listen(phoneStateListener, events);
        }
    }

    /**
     * Returns the subscriber id only with phone-state permission, and an empty string otherwise.
     */
    @Override
    public String getSubscriberId() {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            return telephonyManager.getSubscriberId();
        }
        return "";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String getSubscriberIdForSlot(int slot) {
        if (ServiceRegistry.getSdkVersion() == Build.VERSION_CODES.M) {
            return reflectSubscriberId(slot);
        } else if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
            return getSubscriberIdViaSubscription(slot);
        } else {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String reflectSubscriberId(int slot) {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            String subscriberId = "";
            try {
                Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
                Method getSubscriberIdMethod = telephonyClass.getDeclaredMethod("getSubscriberId", int.class);
                if (getSubscriberIdMethod != null) {
                    getSubscriberIdMethod.setAccessible(true);
                    subscriberId = (String) getSubscriberIdMethod.invoke(telephonyManager, slot);
                }
            } catch (Exception ex) {
                TMCoreMediator.reportException(ex);
            }
            return subscriberId;
        }
        return "";
    }


    @TargetApi(Build.VERSION_CODES.N)
    private String getSubscriberIdViaSubscription(int slot) {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            return createForSubscription(slot).getSubscriberId();
        }
        return "";
    }

    @Override
    public String getDeviceId() {
        if (getTelephonyManager() != null) {
            if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
                if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
                    return getMeidOrImei();
                } else {
                    return telephonyManager.getDeviceId();
                }
            }
        }
        return "";
    }


    @TargetApi(Build.VERSION_CODES.O)
    private String getMeidOrImei() {
        return getMeidOrImeiFor(null, telephonyManager);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String getDeviceIdForSlot(int slot) {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
                if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
                    return getMeidOrImeiFor(slot, telephonyManager);
                } else {
                    return telephonyManager.getDeviceId(slot);
                }
            }
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String getMeidOrImeiFor(Integer slot, TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {

            // MEID is read when the phone type is CDMA; every other phone type
            // reads the IMEI. A null slot selects the overloads that take no slot.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return slot != null ? telephonyManager.getMeid(slot) : telephonyManager.getMeid();
            } else {
                return slot != null ? telephonyManager.getImei(slot) : telephonyManager.getImei();
            }

        }
        return "";
    }


    /**
     * Finds methodName on the manager's class through a ReflectionHelper, using the no-argument
     * form for a null slot and the int form otherwise, then invokes it on the helper's target.
     * Returns an empty string for a null or empty name, a missing helper, a null findMethod result
     * or any exception, which is also reported. Example: ("getNetworkOperator", 1) calls
     * getNetworkOperator(1).
     */
    private String invokeTelephonyMethod(String methodName, Integer slot) {
        try {
            String returnvalue = "";

            if (methodName == null || methodName.isEmpty()) {
                return returnvalue;
            }
            ReflectionHelper reflectiveHelper = getTelephonyHelper();
            if (reflectiveHelper == null) {
                return returnvalue;
            }
            Method m;
            if (slot == null) {
                m = reflectiveHelper.findMethod(methodName);
            } else {
                m = reflectiveHelper.findMethod(methodName, int.class);
            }

            if (m != null) {
                if (slot == null) {
                    returnvalue = (String) m.invoke(reflectiveHelper.getTarget());
                } else {
                    returnvalue = (String) m.invoke(reflectiveHelper.getTarget(), slot);
                }
            }
            return returnvalue;

        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return "";
    }

    /**
     * Resolves the class by the name of the manager's runtime class and wraps the manager and that
     * class in a ReflectionHelper. A ClassNotFoundException gives null without a report; other
     * exceptions are reported and also give null.
     */
    private ReflectionHelper getTelephonyHelper() {
        if (getTelephonyManager() == null) {
            return null;
        }
        ReflectionHelper reflectiveHelper = null;

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            if (telephonyClass != null) {
                reflectiveHelper = new ReflectionHelper(telephonyManager, telephonyClass);
            }

        } catch (ClassNotFoundException cnfEx) {
            return null;
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
            return null;
        }
        return reflectiveHelper;
    }

    @Override
    public int getDataActivity() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getDataActivity();
        }
        // Without a manager 0 is returned, the same value as TelephonyManager.DATA_ACTIVITY_NONE.
        return 0;
    }

    @Override
    public int getSimState() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimState();
        }
        // 0 equals TelephonyManager.SIM_STATE_UNKNOWN.
        return 0;
    }

    @Override
    public String getSimCountryIso() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimCountryIso();
        }
        return "";
    }

    @Override
    public String getSimOperatorName() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimOperatorName();
        }
        return "";
    }

    @Override
    public String getNetworkCountryIso() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkCountryIso();
        }
        return "";
    }

    @Override
    public String getNetworkOperatorName() {
        if (getTelephonyManager() != null) {

            return telephonyManager.getNetworkOperatorName();

        }
        return "";
    }

    @Override
    public int getCallState() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getCallState();
        }
        // 0 equals CALL_STATE_IDLE, so a missing manager reads as no call in progress.
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public List<CellInfo> getAllCellInfo() {
        if (getTelephonyManager() != null) {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null) {
                return cellInfos;
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public int getPhoneType() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getPhoneType();
        }
        // 0 equals TelephonyManager.PHONE_TYPE_NONE.
        return 0;
    }

    @Override
    public String getDeviceSoftwareVersion() {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            return telephonyManager.getDeviceSoftwareVersion();
        }
        return "";
    }

    @Override
    public boolean hasIccCard() {
        if (getTelephonyManager() != null) {
            return telephonyManager.hasIccCard();
        }
        return false;
    }

    /**
     * A null result from the manager is turned into an empty list, as in getAllCellInfo.
     */
    @Override
    public List<NeighboringCellInfo> getNeighboringCellInfo() {
        if (getTelephonyManager() != null) {
            List<NeighboringCellInfo> neighboringCellInfos = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfos != null) {
                return neighboringCellInfos;
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public int getDataState() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getDataState();
        }
        // 0 equals TelephonyManager.DATA_DISCONNECTED.
        return 0;
    }

    @Override
    public int getNetworkType() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkType();
        }
        // Without a manager, returns the UNKNOWN code from NetworkTypeResolver.
        return NetworkTypeResolver.NetworkType.UNKNOWN.getCode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getMultiSimConfiguration() {
        if (getTelephonyManager() == null) {
            return "";
        }
        if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            String multisim = "";
            try {
                // Hidden TelephonyManager method, reached by reflection
                Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
                Method getMultiSimConfigurationMethod = telephonyClass.getDeclaredMethod("getMultiSimConfiguration");
                if (getMultiSimConfigurationMethod != null) {
                    getMultiSimConfigurationMethod.setAccessible(true);
                    Object configuration = getMultiSimConfigurationMethod.invoke(telephonyManager);
                    multisim = configuration.toString();
                }
            } catch (Exception ex) {
                TMCoreMediator.reportException(ex);
            }
            return multisim;
        } else {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private CellState getCellFromAllCellInfo() {
        return CellState.fromCellInfo(selectCellInfo(getAllCellInfoList()));
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public List<CellInfo> getAllCellInfoList() {
        List<CellInfo> cellInfos = new ArrayList<>();
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN && getTelephonyManager() != null) {
            List<CellInfo> allCellInfos = telephonyManager.getAllCellInfo();
            if (allCellInfos != null && !allCellInfos.isEmpty()) {
                for (CellInfo cellInfo :
                        allCellInfos) {
                    if (cellInfo.isRegistered()) {
                        cellInfos.add(cellInfo);
                    }
                }
            }
        }
        return cellInfos;
    }


    // Prefers the registered cell whose MCC/MNC matches the data subscription
    private CellInfo selectCellInfo(List<CellInfo> allCellInfos) {
        // Requires an SDK above JELLY_BEAN_MR1 and a non-empty list, and returns null otherwise. A
        // single cell is returned as is. With several cells, the first entry is the fallback when
        // there is no dual-SIM manager, no data subscription or no MCC/MNC match. Example: two
        // cells with MNC x and y and a data subscription with MNC y (same MCC) give the second.
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR1 && allCellInfos != null && !allCellInfos.isEmpty()) {
            if (allCellInfos.size() == 1) {
                return allCellInfos.get(0);
            } else {
                DualSimManager dualSimManager = TMCoreMediator.getInstance().getDualSimManager();
                if (dualSimManager == null) {
                    return allCellInfos.get(0);
                } else {
                    SimSubscription simSubscription = dualSimManager.getDataSubscription();
                    if (simSubscription == null) {
                        return allCellInfos.get(0);
                    } else {
                        for (CellInfo cellInfo :
                                allCellInfos) {
                            if (matchesCell(simSubscription, cellInfo)) {
                                return cellInfo;
                            }
                        }
                    }
                    return allCellInfos.get(0);
                }
            }
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean matchesCell(SimSubscription simSubscription, CellInfo cellInfo) {
        if (ServiceRegistry.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR1 && simSubscription != null && cellInfo != null) {
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                if (cellIdentityGsm == null) {
                    return false;
                }
                if (cellIdentityGsm.getMcc() == simSubscription.getMcc() && cellIdentityGsm.getMnc() == simSubscription.getMnc()) {
                    return true;
                }
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                if (cellIdentityWcdma == null) {
                    return false;
                }
                if (cellIdentityWcdma.getMcc() == simSubscription.getMcc() && cellIdentityWcdma.getMnc() == simSubscription.getMnc()) {
                    return true;
                }
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                if (cellIdentityLte == null) {
                    return false;
                }
                if (cellIdentityLte.getMcc() == simSubscription.getMcc() && cellIdentityLte.getMnc() == simSubscription.getMnc()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For ids of 0 or more on N and later, returns a new instance bound to the manager from
     * createForSubscriptionId. Negative ids or older versions get this same instance, and a
     * missing manager gives null. Example: id 3 on SDK 24 gives a new wrapper with subscriptionId
     * 3, while id -1 gives this.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public TelephonyWrapper createForSubscription(int subscriptionId) {
        if (getTelephonyManager() == null) {
            return null;
        }

        if (subscriptionId > -1 && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
            return new TelephonyWrapper(telephonyManager.createForSubscriptionId(subscriptionId), subscriptionId);
        }
        return this;
    }

    @Override
    public int getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean isDataEnabled() {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
            if (getTelephonyManager() != null) {
                return telephonyManager.isDataEnabled();
            }
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public boolean hasCarrierPrivileges() {
        if (getTelephonyManager() != null &&
                ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return telephonyManager.hasCarrierPrivileges();
        }
        return false;
    }


    @Override
    public void dial(String number) {

        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().hasPhoneState()) {

            if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {

                // Hidden TelephonyManager.call; from JELLY_BEAN_MR2 on it takes an extra leading argument
                Class[] mParams = {String.class};

                if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mParams = new Class[]{String.class, String.class};
                }

                try {
                    Method mMethod;
                    mMethod = telephonyManager.getClass().getDeclaredMethod("call", mParams);
                    if (mMethod != null) {
                        mMethod.setAccessible(true);

                        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // From JELLY_BEAN_MR2 on, the package name is passed as the leading
                            // argument.
                            String packageName = TMCoreMediator.getPackageName();
                            mMethod.invoke(telephonyManager, packageName, number);
                        } else {
                            mMethod.invoke(telephonyManager, number);
                        }
                    }
                } catch (Exception e) {
                    TMCoreMediator.reportException(e);
                }
            }
        }
    }

    @Override
    public void endCall() {
        if (getTelephonyManager() != null && TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
                Method mMethod;
                try {
                    mMethod = telephonyManager.getClass().getDeclaredMethod("endCall");
                    if (mMethod != null) {
                        mMethod.setAccessible(true);
                        mMethod.invoke(telephonyManager);
                    }
                } catch (Exception e) {
                    TMCoreMediator.reportException(e);
                }
            }
        }
    }

    @Override
    public ServiceStateHolder getServiceState2() {
        if (getTelephonyManager() != null &&
                TMCoreMediator.getPermissionChecker().hasPhoneState()) {
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
                return new ServiceStateHolder(getTelephonyManager().getServiceState());
            }
        }
        return new ServiceStateHolder();
    }
}
