package com.selrorel.core.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

/**
 * The platform's hotspot states and the Wi-Fi configurations the app builds: an open hotspot for
 * the sender and an open network for the receiver to join.
 */
public class MShareWifiManager {
    // The values of the platform's hidden WifiManager.WIFI_AP_STATE_* constants, which the
    // android.net.wifi.WIFI_AP_STATE_CHANGED broadcast carries in its wifi_state extra.
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    public interface OnNetworkStateChangedListener {
        void onNetworkStateChanged(boolean connected);
    }

    /**
     * An open hotspot named ssid. A hotspot configuration takes the name as it is, unquoted.
     */
    public static WifiConfiguration generateWifiSoftAPConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    public static WifiConfiguration generateWifiSoftAPConfig2(String ssid) {
        return generateWifiSoftAPConfig2(ssid, 1, null, null);
    }

    /**
     * A configuration to join the open network ssid (type 1, no password: the senders' hotspots
     * are all open). A network configuration wants the name in double quotes, so the quotes are
     * added once, whether or not ssid already has them.
     */
    public static WifiConfiguration generateWifiSoftAPConfig2(String ssid, int type, Context context, String password) {
        String name = ssid;
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + name + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }
}
