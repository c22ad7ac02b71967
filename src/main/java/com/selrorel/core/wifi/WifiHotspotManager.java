package com.selrorel.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.selrorel.MShareApplication;
import com.selrorel.tools.Constant;

import java.lang.reflect.Method;

/**
 * Turns the phone's hotspot on and off and reports the hotspot state the system broadcasts.
 */
public class WifiHotspotManager {
    private static final String TAG = "WifiHotspotManager";
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";

    private static WifiHotspotManager sInstance;

    private Context mContext;
    private WifiManager mWifiManager;
    private OnHotspotStateChangedListener mListener;
    private boolean mRegistered = false;

    public interface OnHotspotStateChangedListener {
        void onWifiApStateChanged(int state);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WIFI_AP_STATE_CHANGED_ACTION.equals(intent.getAction()) && mListener != null) {
                mListener.onWifiApStateChanged(intent.getIntExtra(EXTRA_WIFI_AP_STATE,
                        MShareWifiManager.WIFI_AP_STATE_FAILED));
            }
        }
    };

    /** One manager for the application. */
    public static synchronized WifiHotspotManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new WifiHotspotManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private WifiHotspotManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void setHotspotStateChangedListener(OnHotspotStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Asks the platform to turn the hotspot on or off with config; a null config is the open
     * hotspot "MShare_" + the user's name. The platform's setWifiApEnabled is hidden, so it is
     * called by reflection; where it is absent or refused nothing happens, and the outcome
     * reaches the listener only through the system's state broadcast.
     */
    public void setSoftapEnabled(boolean enabled, WifiConfiguration config) {
        if (config == null) {
            config = MShareWifiManager.generateWifiSoftAPConfig(Constant.C_SHARE + MShareApplication.info.userName);
        }
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
            method.invoke(mWifiManager, config, enabled);
        } catch (Exception e) {
            Log.w(TAG, "setWifiApEnabled(" + enabled + ") failed: " + e);
        }
    }

    public void registerReceiver() {
        if (!mRegistered) {
            mContext.registerReceiver(mReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
            mRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
