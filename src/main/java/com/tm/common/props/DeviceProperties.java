package com.tm.common.props;

import java.lang.reflect.Method;

/**
 * Android system properties (ro.serialno, ro.csc.*), read through the platform's hidden
 * android.os.SystemProperties.
 */
public class DeviceProperties {

    /** Empty for a property that is not set, null if the properties cannot be read. */
    public static String getProperty(String name) {
        try {
            // SystemProperties is hidden from the public SDK, so it is reached by reflection; any
            // failure returns null.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
