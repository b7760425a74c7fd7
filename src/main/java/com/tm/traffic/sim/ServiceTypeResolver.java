package com.tm.traffic.sim;

import com.tm.cell.CellRecord;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.system.OperatorInfo;

import java.util.HashSet;
import java.util.List;

/**
 * Class for resolving which service types are handled by a given operator
 */
public class ServiceTypeResolver {

    /**
     * Get the service types handled by the given operator
     * 
     * @param operator
     * @return
     */
    public static HashSet<CellRecord.NetworkType> getActiveServiceTypes(final OperatorInfo operator) {
        HashSet<CellRecord.NetworkType> types = new HashSet<CellRecord.NetworkType>();
        // check if dual SIM is active
        final DualSimManager simManager = TMCoreMediator.getInstance().getDualSimManager();
        if (simManager != null && simManager.isDualSim()) {
            // API 24+ matches by operator code against each per-role SIM; older levels compare mcc
            // and mnc with the stored subscriptions.
            if (ServiceRegistry.getSdkVersion() >= 24) {
                // match the operator code to the individual SIMs
                types = getServiceTypesByOperator(operator.getPlmn());

            } else {
                types = getServiceTypesBySlot(operator.getMcc(), operator.getMnc());
            }
        } else {
            // assume that all types are registered to one available active SIM card
            types.add(CellRecord.NetworkType.VOICE);
            types.add(CellRecord.NetworkType.DATA);
            types.add(CellRecord.NetworkType.SMS);
        }
        return types;
    }

    /**
     * Compute service types by comparing the given operator code to the data, voice and SMS SIM
     * 
     * @param plmn
     * @return
     */
    private static HashSet<CellRecord.NetworkType> getServiceTypesByOperator(final String plmn) {
        final HashSet<CellRecord.NetworkType> types = new HashSet<CellRecord.NetworkType>();
        final TelephonyProvider dataSim = ServiceRegistry.getDataSim();

        // plmn must be non-null, since equals is called on it.
        if (dataSim != null && plmn.equals(dataSim.getNetworkOperator2())) {
            types.add(CellRecord.NetworkType.DATA);
        }
        final TelephonyProvider voiceSim = ServiceRegistry.getVoiceSim();
        if (null != voiceSim && plmn.equals(voiceSim.getNetworkOperator2())) {
            types.add(CellRecord.NetworkType.VOICE);
        }
        final TelephonyProvider smsSim = ServiceRegistry.getSmsSim();
        if (null != smsSim && plmn.equals(smsSim.getNetworkOperator2())) {
            types.add(CellRecord.NetworkType.SMS);
        }
        return types;
    }

    /**
     * Compute service types based on mcc+mnc code and availability of given service type in any other simcard
     * 
     * @param mcc
     * @param mnc
     * @return
     */
    private static HashSet<CellRecord.NetworkType> getServiceTypesBySlot(final int mcc, final int mnc) {
        final DualSimManager simManager = TMCoreMediator.getInstance().getDualSimManager();
        final HashSet<CellRecord.NetworkType> types = new HashSet<CellRecord.NetworkType>();
        if (simManager != null) {
            final List<IccSimSubscription> subs = simManager.getSubscriptions();
            for (final SimSubscription sub : subs) {
                if (sub.getMcc() == mcc && sub.getMnc() == mnc) {
                    if (sub.isDataActive()) {
                        types.add(CellRecord.NetworkType.DATA);
                    }
                    // A SIM also takes voice or SMS when no subscription claims that role, so the
                    // service is not left unassigned.
                    if (sub.isVoiceActive() || !simManager.hasServiceType(CellRecord.NetworkType.VOICE)) {
                        types.add(CellRecord.NetworkType.VOICE);
                    }
                    if (sub.isSmsActive() || !simManager.hasServiceType(CellRecord.NetworkType.SMS)) {
                        types.add(CellRecord.NetworkType.SMS);
                    }
                    // A matching SIM with no role is marked NOT_IN_SERVICE, so the all-services
                    // fallback below does not apply to it.
                    if (types.isEmpty()) {
                        types.add(CellRecord.NetworkType.NOT_IN_SERVICE);
                    }
                }
            }
        }
        // When no subscription matches the operator, all three types are assumed, as in single-SIM
        // mode.
        if (types.isEmpty()) {
            types.add(CellRecord.NetworkType.VOICE);
            types.add(CellRecord.NetworkType.DATA);
            types.add(CellRecord.NetworkType.SMS);
        }
        return types;
    }
}
