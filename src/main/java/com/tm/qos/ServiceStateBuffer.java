package com.tm.qos;

import android.telephony.ServiceState;

import com.tm.common.DateUtil;

/**
 * The service states seen after a call, in the order they came, for the call record's STt block.
 */
public class ServiceStateBuffer {

    private final StringBuilder states = new StringBuilder();

    /**
     * Records a state as i{time}st{state}, state being a ServiceState.STATE_* value.
     */
    public synchronized void add(long timestamp, ServiceState serviceState) {
        states.append("i{").append(DateUtil.formatTimestamp(timestamp)).append('}');
        states.append("st{").append(serviceState.getState()).append('}');
    }

    public synchronized String serialize() {
        return "v{1}" + states;
    }
}
