/*
 * Reports network state from ConnectivityManager, checking ServiceRegistry.getSdkVersion before
 * each newer platform call. On older versions it falls back to null, false, -1, an empty array or
 * UNKNOWN. The manager is fetched from the context on first use and kept once it is non-null.
 * Mobile-data state has two reflective paths, a direct Method lookup and one through
 * ReflectionHelper, and both map the result to 1, 0 or -1. RestrictBackgroundStatus turns the
 * platform's integer status into an enum.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.tm.common.ReflectionHelper;
import com.tm.config.TMCoreMediator;
import com.tm.t.platform.NetworkInfoProvider;

import java.lang.reflect.Method;

@SuppressLint("MissingPermission")
public class ConnectivityWrapper implements NetworkInfoProvider {
    private Context context;
    private ConnectivityManager connectivityManager;

    ConnectivityWrapper(Context context) {
        this.context = context;
    }

    private ConnectivityManager obtainConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        if (obtainConnectivityManager() != null) {
            return connectivityManager.getActiveNetworkInfo();
        } else {
            return null;
        }
    }

    @TargetApi(16)
    @Override
    public boolean isActiveNetworkMetered() {
        // Stays false below API 16, when the service is missing, or when the active network is not
        // metered.
        boolean isActiveNetworkMetered = false;
        if (ServiceRegistry.getSdkVersion() >= 16) {
            if ((obtainConnectivityManager() != null)  && connectivityManager.isActiveNetworkMetered()) {
                isActiveNetworkMetered = true;
            }
        }
        return isActiveNetworkMetered;
    }

    // 1 if mobile data is enabled, 0 if not, -1 if unknown; the getter is hidden and called by reflection
    @Override
    public int getMobileDataEnabledLegacy() {
        if (obtainConnectivityManager() == null) {
            return -1;
        }
        try {
            // getMethod finds only public methods. If the lookup fails, the call fails, or
            // unboxing a null result fails, control lands in the catch and the method returns -1.
            Method m = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            if ((Boolean) m.invoke(connectivityManager)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            // The exception is reported and the method falls through to -1.
            TMCoreMediator.reportException(e);
        }
        return -1;
    }

    @TargetApi(24)
    @Override
    public RestrictBackgroundStatus getRestrictBackgroundStatus() {
        if (ServiceRegistry.getSdkVersion() >= 24 && obtainConnectivityManager() != null) {
            // For example, a platform status of 3 maps to ENABLED, and any value outside 1 to 3
            // maps to UNKNOWN.
            return RestrictBackgroundStatus.fromValue(connectivityManager.getRestrictBackgroundStatus());
        }
        return RestrictBackgroundStatus.UNKNOWN;
    }

    @Override
    public ReflectionHelper getReflectionHelper() {
        if(obtainConnectivityManager() != null) {
            try {
                // Looks the class up by the runtime name of the manager object, which may be a
                // subclass of ConnectivityManager. Any exception here is swallowed and null is
                // returned.
                Class<?> clazz = Class.forName(connectivityManager.getClass().getName());
                if (clazz != null) {
                    return new ReflectionHelper(connectivityManager, clazz);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public Network[] getAllNetworks2() {
        // Network-based queries exist from API 21, so older devices get an empty array here and
        // null from the next three methods.
        if (ServiceRegistry.getSdkVersion() >= 21) {
            return obtainConnectivityManager().getAllNetworks();
        } else {
            return new Network[0];
        }
    }

    @Override
    public LinkProperties getLinkProperties2(Network network) {
        if (ServiceRegistry.getSdkVersion() >= 21) {
            return obtainConnectivityManager().getLinkProperties(network);
        } else {
            return null;
        }
    }

    @Override
    public NetworkInfo getNetworkInfo2(Network network) {
        if(ServiceRegistry.getSdkVersion() >= 21) {
            return obtainConnectivityManager().getNetworkInfo(network);
        } else {
            return null;
        }
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities2(Network network) {
        // A null network also yields null here without reaching the platform.
        if (ServiceRegistry.getSdkVersion() >= 21 && network != null) {
            return obtainConnectivityManager().getNetworkCapabilities(network);
        } else {
            return null;
        }
    }

    @Override
    public Network getActiveNetwork2() {
        // getActiveNetwork needs API 23, two levels above the other Network queries.
        if (ServiceRegistry.getSdkVersion() >= 23) {
            return obtainConnectivityManager().getActiveNetwork();
        } else {
            return null;
        }
    }

    @Override
    public void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        // Registering and unregistering are both gated on API 24, so a callback registered here
        // can also be removed on the same device.
        if(ServiceRegistry.getSdkVersion() >= 24 && obtainConnectivityManager() != null) {
            obtainConnectivityManager().registerDefaultNetworkCallback(callback);
        }
    }

    @Override
    public void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback networkCallback) {
        if (ServiceRegistry.getSdkVersion() >= 24 && obtainConnectivityManager() != null) {
            obtainConnectivityManager().unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public int getMobileDataEnabled() {
        ReflectionHelper helper = getReflectionHelper();
        // The result is -1 when there is no helper or when the call gives anything other than a
        // Boolean. Otherwise true maps to 1 and false to 0.
        Object enabled = helper != null ? helper.invoke("getMobileDataEnabled", helper.getTarget()) : null;
        if (enabled instanceof Boolean) {
            return (Boolean) enabled ? 1 : 0;
        }
        return -1;
    }

    @TargetApi(24)
    public enum RestrictBackgroundStatus {
        UNKNOWN(0),
        DISABLED(1),
        WHITELISTED(2),
        ENABLED(3);

        private final int value;

        RestrictBackgroundStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * default sits just above case 0, so both unknown values and 0 return UNKNOWN. getValue
         * gives the reverse mapping for the four constants.
         */
        public static RestrictBackgroundStatus fromValue(int value) {
            switch (value) {
                case 1: return DISABLED;
                case 2: return WHITELISTED;
                case 3: return ENABLED;
                default:
                case 0: return UNKNOWN;
            }
        }
    }
}
