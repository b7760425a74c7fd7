package com.tm.qos;

import android.telephony.ServiceState;

/**
 * The seconds of one day spent in each service state of the voice SIM, one row of the QOS table:
 * in service, out of service, emergency calls only and radio off, in that order.
 */
public class QosCounters {

    private int inService;
    private int noService;
    private int emergencyOnly;
    private int powerOff;

    /** Seconds in service (ServiceState.STATE_IN_SERVICE). */
    public int getInService() {
        return inService;
    }

    public void setInService(int seconds) {
        inService = seconds;
    }

    /** Seconds out of service (ServiceState.STATE_OUT_OF_SERVICE). */
    public int getNoService() {
        return noService;
    }

    public void setNoService(int seconds) {
        noService = seconds;
    }

    /** Seconds with emergency calls only (ServiceState.STATE_EMERGENCY_ONLY). */
    public int getEmergencyOnly() {
        return emergencyOnly;
    }

    public void setEmergencyOnly(int seconds) {
        emergencyOnly = seconds;
    }

    /** Seconds with the radio off (ServiceState.STATE_POWER_OFF). */
    public int getPowerOff() {
        return powerOff;
    }

    public void setPowerOff(int seconds) {
        powerOff = seconds;
    }

    /**
     * Adds seconds to the counter of a ServiceState state; an unknown state adds nothing.
     */
    void add(int state, int seconds) {
        switch (state) {
            case ServiceState.STATE_IN_SERVICE:
                inService += seconds;
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                noService += seconds;
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                emergencyOnly += seconds;
                break;
            case ServiceState.STATE_POWER_OFF:
                powerOff += seconds;
                break;
            default:
                break;
        }
    }
}
