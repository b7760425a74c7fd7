package com.tm.t.platform;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.common.ReflectionHelper;
import com.tm.device.ConnectivityWrapper;

/**
 * Connectivity queries behind one interface so callers need no direct ConnectivityManager.
 */
public interface NetworkInfoProvider {

    LinkProperties getLinkProperties2(Network network);

    NetworkInfo getActiveNetworkInfo();

    void registerNetworkCallback(ConnectivityManager.NetworkCallback callback);

    NetworkInfo getNetworkInfo2(Network network);

    void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback callback);

    boolean isNetworkAvailable();

    /**
     * Type of the active network; kept only for callers not yet moved to the Network based
     * methods.
     */
    @Deprecated
    int getActiveNetworkType();

    NetworkCapabilities getNetworkCapabilities2(Network network);

    ConnectivityWrapper.RestrictBackgroundStatus getCellState();

    ReflectionHelper getTrafficMonitor();

    Network[] getAllNetworks2();

    Network getActiveNetwork2();

    /**
     * The hidden ConnectivityManager.getMobileDataEnabled(): 1 enabled, 0 disabled, -1 unknown.
     */
    int getMobileDataEnabled();
}
