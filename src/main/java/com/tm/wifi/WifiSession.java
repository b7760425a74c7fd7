/*
 * Holds one Wi-Fi connection snapshot: BSSID, SSID, signal level, frequency, link speed, network
 * state, per-frequency scan counts and traffic bytes. WifiStats fills it from WifiInfo and scan
 * results and then serialises it. Fields are package-visible so the serialiser reads them
 * directly, while traffic bytes go through setters and text getters.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

public class WifiSession {

    String bssid = "";
    String ssid = null;
    int rssi = 0;
    NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
    int frequency = 0;
    int linkSpeed = 0;
    SparseIntArray frequencyCounts = new SparseIntArray();
    private long rxBytes = 0;
    private long txBytes = 0;
    long startTime;

    /**
     * startTime is not cleared here, and callers set it after reset; ssid becomes an empty string,
     * not null.
     */
    public void reset() {
        bssid = "";
        ssid = "";
        rssi = 0;
        state = NetworkInfo.State.UNKNOWN;
        frequency = 0;
        linkSpeed = 0;
        frequencyCounts.clear();
        rxBytes = 0;
        txBytes = 0;
    }

    /**
     * Returns false and changes nothing when info is null. Without includeSsid, the SSID is passed
     * through SsidUtil.resolveSsid instead of being stored raw.
     */
    public boolean updateFromWifiInfo(WifiInfo info, boolean includeSsid) {
        boolean res = false;
        if (info != null) {
            res = true;
            linkSpeed = info.getLinkSpeed();
            bssid = info.getBSSID();
            if (includeSsid) {
                ssid = info.getSSID();
            } else {
                ssid = SsidUtil.resolveSsid(info.getSSID());
            }
        }
        return res;
    }

    public void updateFromScan(List<ScanResult> scanResults, long scanTime, long connectTime,
            boolean includeSsid) {
        // Nothing is updated unless a BSSID is already known, as set by updateFromWifiInfo.
        if (bssid != null && bssid.length() > 0 && scanResults != null) {
            // Scan results are used only if the scan time is under 300000 ms (five minutes) after
            // connectTime; WifiStats passes elapsed-realtime values for both.
            if (scanTime - connectTime < 300000L) {
                frequencyCounts.clear();
                for (ScanResult result : scanResults) {
                    // SparseIntArray.get returns 0 for an unseen frequency, so the first hit
                    // stores 1; for example, three results on 2412 leave a count of 3.
                    Integer count = frequencyCounts.get(result.frequency);
                    count++;
                    frequencyCounts.put(result.frequency, count);
                    // Only a result matching the connected BSSID sets frequency, rssi and ssid; if
                    // several match, the last one wins.
                    if (result.BSSID != null && result.BSSID.equals(bssid)) {
                        frequency = result.frequency;
                        rssi = result.level;
                        if (includeSsid) {
                            ssid = result.SSID;
                        } else {
                            ssid = SsidUtil.resolveSsid(result.SSID);
                        }
                    }
                }
            }
        }
    }

    public void setRxBytes(long value) {
        this.rxBytes = value;
    }

    public String getRxBytesText() {
        // Values outside the int range are written as "0"; for example, 1500 gives "1500" and
        // 3000000000 gives "0".
        if (rxBytes <= Integer.MAX_VALUE && rxBytes >= Integer.MIN_VALUE)
            return Long.valueOf(rxBytes).toString();
        else
            return "0";
    }

    public void setTxBytes(long value) {
        this.txBytes = value;
    }

    public String getTxBytesText() {
        if (txBytes <= Integer.MAX_VALUE && txBytes >= Integer.MIN_VALUE)
            return Long.valueOf(txBytes).toString();
        else
            return "0";
    }
}
