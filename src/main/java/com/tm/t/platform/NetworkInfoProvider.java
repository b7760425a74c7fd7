/*
 * Narrow view of Android's ConnectivityManager. It covers the active and all networks, link
 * properties, capabilities and network info per Network, registration of default-network
 * callbacks, metered and background-restriction state, and the hidden mobile-data flag. The two
 * mobile-data methods share the same three-valued int result. The ReflectionHelper is exposed
 * alongside these queries.
 */
package com.tm.t.platform;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.common.ReflectionHelper;
import com.tm.device.ConnectivityWrapper;

public interface NetworkInfoProvider {

    LinkProperties getLinkProperties2(Network network);

    NetworkInfo getActiveNetworkInfo();

    /**
     * Pairs with unregisterNetworkCallback2, which takes the same callback instance.
     */
    void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback);

    NetworkInfo getNetworkInfo2(Network network);

    void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback callback);

    boolean isActiveNetworkMetered();

    /**
     * The hidden ConnectivityManager.getMobileDataEnabled() looked up with getMethod, failures
     * reported: 1 enabled, 0 disabled, -1 unknown. An older twin of getMobileDataEnabled().
     */
    @Deprecated
    int getMobileDataEnabledLegacy();

    NetworkCapabilities getNetworkCapabilities2(Network network);

    ConnectivityWrapper.RestrictBackgroundStatus getRestrictBackgroundStatus();

    ReflectionHelper getReflectionHelper();

    Network[] getAllNetworks2();

    Network getActiveNetwork2();

    /**
     * The hidden ConnectivityManager.getMobileDataEnabled(): 1 enabled, 0 disabled, -1 unknown.
     */
    int getMobileDataEnabled();
}
