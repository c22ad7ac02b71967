/*
 * Copies the name, hardware address and signal level of one scan result, so listeners need not
 * hold the platform object.
 */
package com.selrorel.core.wifi;

import android.net.wifi.ScanResult;

/**
 * One network of a scan.
 */
public class AccessPoint {
    public String ssid;
    public String bssid;
    public int level;

    public AccessPoint(ScanResult result) {
        ssid = result.SSID;
        bssid = result.BSSID;
        level = result.level;
    }
}
