/*
 * Stand-in for the MoPub ad SDK (discontinued, not on Maven Central): only the members this app
 * calls. It never has an ad to show, so the app goes on as it does when no ad is filled.
 */
package com.mopub.nativeads;

import android.content.Context;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    /** There is never an ad: the request fails with NETWORK_NO_FILL. */
    public void makeRequest() {
        // Fails inside makeRequest, unlike MoPub, which reports asynchronously.
        listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
    }
}
