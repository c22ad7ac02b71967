/*
 * Reports network state from ConnectivityManager's active network, and whether external storage is
 * mounted. isOnline asks a fresh manager on each call. The other network methods read the active
 * network through a statically cached manager and also call isOnline, which gates their use of
 * that NetworkInfo.
 */
package com.selrorel.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/***
 * IO工具类
 */
public final class IOUtil {
    /**
     * Cached from the first context passed in and kept for the process; only getNetworInfoInstance
     * reads it.
     */
    private static ConnectivityManager connectivityManager;

    /** 当前是否有可用(已连接或正在连接)的网络; */
    public static boolean isOnline(Context context) {
        // Gets a new manager on each call rather than using the cached field.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /***
     * NetInfo 实例化
     * 
     * @param context
     * @return
     */
    private static NetworkInfo getNetworInfoInstance(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    /** 当前是否在使用WiFi网络; */
    public static boolean isWiFiNetworkUsed(Context context) {
        NetworkInfo netInfo = getNetworInfoInstance(context);
        boolean isUseble = true;
        // isOnline is tested first, so getType runs only when a network exists; the cached
        // manager's NetworkInfo is null when offline.
        if (!isOnline(context)) {
            isUseble = false;
        } else if (ConnectivityManager.TYPE_WIFI != netInfo.getType()) {
            isUseble = false;
        }
        return isUseble;
    }

    /** 是否是2G(EDGE)移动网络; */
    public static boolean is2GMobileNet(Context context) {
        NetworkInfo netInfo = getNetworInfoInstance(context);
        // Only the subtype name "EDGE" counts; GPRS and other 2G subtypes give false.
        if (isOnline(context) && "mobile".equals(netInfo.getTypeName()) && "EDGE".equals(netInfo.getSubtypeName())) {
            return true;
        }
        return false;
    }

    /** 获取当前网络类型; */
    public static int getNetworkType(Context context) {
        NetworkInfo netInfo = getNetworInfoInstance(context);
        if (isOnline(context)) {
            return netInfo.getType();
        } else {
            // -1 marks offline; online results are ConnectivityManager TYPE_ constants such as
            // TYPE_WIFI.
            return -1;
        }
    }

    /***
     * 判断SDCard是否可用
     * 
     * @return
     */
    public static boolean IsCanUseSdCard() {
        // Read-only media (MEDIA_MOUNTED_READ_ONLY) and a removed card both give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
