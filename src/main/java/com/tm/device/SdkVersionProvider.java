/*
 * Supplies the device's platform API level, Build.VERSION.SDK_INT, as a ValueSource.
 */
package com.tm.device;

import android.os.Build;

import com.tm.t.platform.ValueSource;

public class SdkVersionProvider implements ValueSource {

    @Override
    public int getValue() {
        return Build.VERSION.SDK_INT;
    }
}
