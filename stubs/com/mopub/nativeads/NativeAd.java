/*
 * Stand-in for the MoPub ad SDK (discontinued, not on Maven Central): only the members this app
 * calls. It never has an ad to show, so the app goes on as it does when no ad is filled.
 */
package com.mopub.nativeads;

import android.view.View;

/** A loaded native ad; the stand-in never loads one. */
public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }
}
