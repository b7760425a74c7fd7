/*
 * Stand-in for the MoPub ad SDK (discontinued, not on Maven Central): only the members this app
 * calls. It never has an ad to show, so the app goes on as it does when no ad is filled.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
