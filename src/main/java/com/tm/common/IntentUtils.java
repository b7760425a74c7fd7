package com.tm.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Own Parcelable types in intents that pass through the system (alarms): the value travels inside
 * a Bundle, which the system can hand on without loading the app's class.
 */
public class IntentUtils {

    public static Intent putParcelableExtra(Intent intent, String name, Parcelable value) {
        Bundle wrapper = new Bundle();
        // The name is used twice: as the extra holding the Bundle, and as the key of the value
        // inside it.
        wrapper.putParcelable(name, value);
        return intent.putExtra(name, wrapper);
    }

    public static Parcelable getParcelableExtra(Intent intent, String name) {
        Bundle wrapper = intent.getBundleExtra(name);
        if (wrapper == null) {
            return null;
        }
        // Without the app's class loader, the Bundle cannot find the app's Parcelable class when
        // it unparcels.
        wrapper.setClassLoader(IntentUtils.class.getClassLoader());
        // Null when the extra is missing.
        return wrapper.getParcelable(name);
    }
}
