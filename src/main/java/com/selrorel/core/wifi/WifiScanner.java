/*
 * Wraps WifiManager for the receive side. start asks for a scan and schedules the next one on the
 * main looper 10 s later, so scans repeat until pause removes the pending message. The receiver
 * turns each scan-results broadcast into AccessPoint objects for the scan listener. It turns each
 * network-state broadcast into a connected flag for the other listener. registerReceiver must be
 * called before either listener hears anything, and unregisterReceiver when done.
 * saveDataPreference and restoreDataPreference bracket a session so that Wi-Fi ends up as the user
 * had it.
 */
package com.selrorel.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for networks every 10 s while running and reports scan results and the Wi-Fi connection
 * state; passes the receive screens' other Wi-Fi calls on to the platform.
 */
public class WifiScanner {
    private static final int MSG_SCAN = 0;
    private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
    private static final String PREFS_NAME = "wifi_scanner";
    /**
     * KEY_SAVED marks that a saved state is waiting, so restore acts only after a save and only
     * once.
     */
    private static final String KEY_SAVED = "saved";
    private static final String KEY_WIFI_ENABLED = "wifi_enabled";

    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private OnScanResultListener mScanResultListener;
    private MShareWifiManager.OnNetworkStateChangedListener mNetworkStateListener;
    private boolean mRegistered = false;

    public interface OnScanResultListener {
        void onScanResultUpdateChanged(List<AccessPoint> accessPoints);

        void onScanErrorOccurs();
    }

    /**
     * The handler runs on the main looper, so start and the listener callbacks it can trigger run
     * on the UI thread, whichever thread created this object.
     */
    private Handler mScanHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each delayed message calls start, which posts the next message; this chain is the
            // periodic scan.
            start();
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (mScanResultListener != null) {
                    List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
                    // Results are fetched from WifiManager after the broadcast arrives, and a null
                    // list gives the listener an empty list.
                    List<ScanResult> results = getScanResults();
                    if (results != null) {
                        for (ScanResult result : results) {
                            accessPoints.add(new AccessPoint(result));
                        }
                    }
                    mScanResultListener.onScanResultUpdateChanged(accessPoints);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // When the broadcast has no NetworkInfo extra, this falls back to
                // ConnectivityManager's Wi-Fi info. No info at all counts as disconnected.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }
                if (mNetworkStateListener != null) {
                    mNetworkStateListener.onNetworkStateChanged(info != null && info.isConnected());
                }
            }
        }
    };

    public WifiScanner(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setOnScanResultListener(OnScanResultListener listener) {
        mScanResultListener = listener;
    }

    public void setOnNetworkStateChangedListener(MShareWifiManager.OnNetworkStateChangedListener listener) {
        mNetworkStateListener = listener;
    }

    public void registerReceiver() {
        // The flag keeps a second register from adding the receiver twice, and keeps an unmatched
        // unregister from throwing IllegalArgumentException.
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    /**
     * Starts a scan now and the next one 10 s later; a scan the platform refuses is reported.
     */
    public void start() {
        // Removing the pending message first means that calling start early, or through resume,
        // keeps a single chain of scans rather than two.
        mScanHandler.removeMessages(MSG_SCAN);
        mScanHandler.sendEmptyMessageDelayed(MSG_SCAN, WIFI_RESCAN_INTERVAL_MS);
        // The next scan is already scheduled before this one is tried, so a refused scan is still
        // retried 10 s later.
        if (!mWifiManager.startScan() && mScanResultListener != null) {
            mScanResultListener.onScanErrorOccurs();
        }
    }

    /** Stops scanning until resume. */
    public void pause() {
        mScanHandler.removeMessages(MSG_SCAN);
    }

    public void resume() {
        start();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public DhcpInfo getDhcpInfo() {
        return mWifiManager.getDhcpInfo();
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public int addNetwork(WifiConfiguration configuration) {
        return mWifiManager.addNetwork(configuration);
    }

    public boolean enableNetwork(int netId, boolean disableOthers) {
        return mWifiManager.enableNetwork(netId, disableOthers);
    }

    public boolean disconnect() {
        return mWifiManager.disconnect();
    }

    public boolean reconnect() {
        return mWifiManager.reconnect();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * Remembers whether Wi-Fi is on before receiving turns it on and joins a sender.
     */
    public void saveDataPreference() {
        // commit writes synchronously, so the saved state is stored before the caller changes
        // Wi-Fi.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SAVED, true)
                .putBoolean(KEY_WIFI_ENABLED, mWifiManager.isWifiEnabled())
                .commit();
    }

    /**
     * Puts Wi-Fi back on or off as saveDataPreference found it, once.
     */
    public void restoreDataPreference() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SAVED, false)) {
            // Example: Wi-Fi was off at save, and receiving turned it on. Restore turns it off
            // again and clears KEY_SAVED, so a second restore does nothing.
            mWifiManager.setWifiEnabled(prefs.getBoolean(KEY_WIFI_ENABLED, true));
            prefs.edit().putBoolean(KEY_SAVED, false).commit();
        }
    }
}
