/*
 * Orders Wi-Fi scan results by signal level, strongest first, so a PriorityQueue using it polls
 * the strongest result first; for example, levels -40 and -70 compare as -1.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class SignalLevelComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByLevel((ScanResult) o1, (ScanResult) o2);
    }

    public int compareByLevel(ScanResult a, ScanResult b) {
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a.level > b.level)
            return -1;
        if (a.level < b.level)
            return 1;
        if (a.level == b.level)
            return 0;
        return 0;
    }
}
