/*
 * Wraps WifiManager behind the wifi provider interface, obtaining it from the application context
 * on first use. When it cannot be obtained, the getters return null, an empty list, false or
 * WIFI_STATE_UNKNOWN. isWifiApEnabled reaches a hidden method by reflection and uses a static flag
 * to stop trying for all instances after one failure.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tm.common.Logger;
import com.tm.network.NetworkUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiInfoProvider implements com.tm.t.platform.WifiProvider {
    private Context context;
    private WifiManager wifiManager;
    /**
     * Static, so it is shared by every instance in the process. The only assignment sets it to
     * false, and after that isWifiApEnabled returns false without attempting reflection.
     */
    private static boolean wifiApMethodAvailable = true;

    WifiInfoProvider(Context context) {
        this.context = context;
    }

    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            // Looks the service up through the application context rather than the Context given
            // to the constructor.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        if (getWifiManager() != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    @Override
    public List<ScanResult> getScanResults() {
        if (getWifiManager() != null) {
            return wifiManager.getScanResults();
        }
        return new ArrayList<>();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        if (getWifiManager() != null) {
            return wifiManager.getConfiguredNetworks();
        }
        return new ArrayList<>();
    }

    @Override
    public int getWifiState() {
        if (getWifiManager() != null) {
            return wifiManager.getWifiState();
        }
        return WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        if (getWifiManager() != null) {
            return wifiManager.getDhcpInfo();
        }
        return null;
    }

    @Override
    public boolean isWifiEnabled() {
        if (getWifiManager() != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    @Override
    public boolean isWifiApEnabled() {
        // Requires the flag to be set and the SDK to be O or lower; the reflected result is logged
        // and returned. Any exception, including a null result from the hidden method, clears the
        // static flag. Every path that does not return from the reflective call logs under
        // NetworkUtil and returns false.
        if (getWifiManager() != null && wifiApMethodAvailable) {
            if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
                try {
                    // Hidden WifiManager method; once missing it is not tried again
                    Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                    method.setAccessible(true);
                    Boolean isWifiApEnabled = (Boolean) method.invoke(wifiManager);
                    String val = isWifiApEnabled.toString();
                    Logger.logInfoFor(NetworkUtil.class, "Method - isWifiApEnabled: " + val);
                    return isWifiApEnabled;
                } catch (Exception ex) {
                    wifiApMethodAvailable = false;
                    Logger.logInfoFor(NetworkUtil.class, ">> Method - isWifiApEnabled is not existing <<");
                }
            }
        }
        Logger.logInfoFor(NetworkUtil.class, "Wifi AP is not enabled.");
        return false;
    }
}
