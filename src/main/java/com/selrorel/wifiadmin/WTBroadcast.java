package com.selrorel.wifiadmin;

/**
 * Wi-Fi events as the receive screens take them.
 */
public class WTBroadcast {

    public interface EventHandler {
        void handleConnectChange();

        void scanResultsAvailable();

        void wifiStatusNotification();

        void handleWIFIDisconnect();
    }
}
