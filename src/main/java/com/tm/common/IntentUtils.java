package com.tm.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Own Parcelable types in intents that pass through the system (alarms): the value travels inside
 * a Bundle, which the system can hand on without loading the app's class.
 */
public class IntentUtils {

    /**
     * Registers a receiver for the app's own broadcasts, such as its alarms; from API 33 other
     * apps cannot send to it.
     */
    public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public static Intent putParcelableExtra(Intent intent, String name, Parcelable value) {
        Bundle wrapper = new Bundle();
        wrapper.putParcelable(name, value);
        return intent.putExtra(name, wrapper);
    }

    public static Parcelable getParcelableExtra(Intent intent, String name) {
        Bundle wrapper = intent.getBundleExtra(name);
        if (wrapper == null) {
            return null;
        }
        wrapper.setClassLoader(IntentUtils.class.getClassLoader());
        return wrapper.getParcelable(name);
    }
}
