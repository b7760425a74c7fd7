package com.tm.qos;

import android.telephony.ServiceState;

/**
 * A service state read from telephony; serviceState is null when none could be read.
 */
public class ServiceStateHolder {

    public final ServiceState serviceState;

    public ServiceStateHolder() {
        this(null);
    }

    public ServiceStateHolder(ServiceState serviceState) {
        this.serviceState = serviceState;
    }
}
