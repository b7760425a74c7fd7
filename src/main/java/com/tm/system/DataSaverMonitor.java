/*
 * Tracks the restrict-background (Data Saver) status that the connectivity provider reports. The
 * constructor registers with the network monitor and then reads the status once. Later changes
 * arrive through onRestrictBackgroundChanged, which overwrites the stored status. isEnabled
 * combines that stored status with a live metered-network check. On SDK levels below N every query
 * returns false and the status stays UNKNOWN.
 */
package com.tm.system;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;

import com.tm.config.TMCoreMediator;
import com.tm.device.ConnectivityWrapper.RestrictBackgroundStatus;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.monitor.RestrictBackgroundListener;

public class DataSaverMonitor implements RestrictBackgroundListener {

    /**
     * Holds UNKNOWN until a read on API 24 or later succeeds with a provider present.
     */
    private RestrictBackgroundStatus status = RestrictBackgroundStatus.UNKNOWN;

    /**
     * Registering before the first read means a change after that read still reaches this object
     * through the listener.
     */
    public DataSaverMonitor() {
        registerListener();
        onRestrictBackgroundChanged();
    }

    private void registerListener() {
        TMCoreMediator.getInstance().getNetworkMonitor().addRestrictBackgroundListener(this);
    }

    /**
     * Returns the stored status as a number; it does not query the provider again.
     */
    public int getStatusCode() {
        return status.getValue();
    }

    @TargetApi(VERSION_CODES.N)
    public boolean isEnabled() {
        boolean result;
        try {
            // Any exception, including one from a null provider, is reported, and Data Saver is
            // then treated as off.
            int sdkVersion = ServiceRegistry.getSdkVersion();
            if(sdkVersion < VERSION_CODES.N) {
                return false;
            } else {
                // Data Saver counts as enabled only when the active network is metered and the
                // stored status is ENABLED.
                result = ServiceRegistry.getConnectivityProvider().isActiveNetworkMetered() && (status == RestrictBackgroundStatus.ENABLED);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            return false;
        }
        return result;
    }

    @TargetApi(VERSION_CODES.N)
    public boolean isActiveNetworkMetered() {
        boolean result = false;
        try {
            int sdkVersion = ServiceRegistry.getSdkVersion();
            // Below Android N there is no metered check, so the answer is false.
            if(sdkVersion < VERSION_CODES.N) {
                return false;
            } else {
                NetworkInfoProvider provider = ServiceRegistry.getConnectivityProvider();
                if(provider != null) {
                    // Only whether the active network is metered is checked here; the stored
                    // status is not consulted.
                    result = provider.isActiveNetworkMetered();
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return result;
    }

    @TargetApi(VERSION_CODES.N)
    @Override
    public void onRestrictBackgroundChanged() {
        try {
            int sdkVersion = ServiceRegistry.getSdkVersion();
            if(sdkVersion < VERSION_CODES.N) {
                return;
            } else {
                NetworkInfoProvider provider = ServiceRegistry.getConnectivityProvider();
                if(provider != null) {
                    // A null provider leaves the previous status in place.
                    status = provider.getRestrictBackgroundStatus();
                }
            }
        } catch (Exception e) {
            // On failure the previously stored status is kept.
            TMCoreMediator.reportException(e);
        }
    }
}
