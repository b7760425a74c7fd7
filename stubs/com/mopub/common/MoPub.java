/*
 * Stand-in for the MoPub ad SDK (discontinued, not on Maven Central): only the members this app
 * calls. It never has an ad to show, so the app goes on as it does when no ad is filled.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;

public class MoPub {

    /** Nothing to set up; reports the initialization as finished at once. */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
