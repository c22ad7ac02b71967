package com.selrorel.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayUtil {

    /**
     * The activity class that openMobogenie starts inside MOBOGENIE_NEW_LITE_PKGNAME.
     */
    private static final String MOBOGENIE_MAINACTIVITY = "com.mobogenie.activity.MainActivity";
    // mobogenie from&channel
    public static final String CHANNEL_FROM_HOME_POP_MORE = "home_pop_more";
    public static final String CHANNEL_FROM_HOME_BTN = "home_btn";
    public static final String CHANNEL_FROM_HISTORY_MENU = "history_menu";
    public static final String CHANNEL_FROM_HISTORY_BOTTOM = "history_bottom";
    public static final String CHANNEL_FROM_SEDN_VIEW = "send_view";
    public static final String CHANNEL_FROM_RECEIVE_BANNER = "receice_banner";
    public static final String CHANNEL_FROM_RECEIVE_SEARCH_DIVICE = "search_divice";
    // mogogenie new liteapp packagename
    public static final String MOBOGENIE_NEW_LITE_PKGNAME = "com.magic.launcher";
    // google play
    public static final String GOOGLEPLAYAPP = "com.android.vending";

    /**
     * 检测GooglePlay是否安装
     * 
     * @param context
     * @return
     */
    public static boolean googlePlayIsInstalled(Context context) {
        boolean flag = false;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which yields
            // false. Flag 0 asks for no extra data.
            info = pm.getPackageInfo(GOOGLEPLAYAPP, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
            e.printStackTrace();
        }
        if (info != null) {
            flag = true;
        }
        return flag;
    }

    /**
     * 启动gooplay市场
     * 
     * @param context
     * @param pname
     *            包名
     */
    public static void startGooglePlay(Context context, final String pname) {
        String url = "market://details?id=" + pname;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Targets the store's URL handler by name. If that activity does not exist,
            // startActivity throws and the catch retries with an implicit intent.
            intent.setComponent(new ComponentName(GOOGLEPLAYAPP, "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // The retry is not guarded, so if nothing handles market: URIs, its exception reaches
            // the caller.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startGooglePlay(Context context, final String pname, String channel) {
        // %3D is an encoded '=', so the referrer decodes to utm_source=<channel>. For example,
        // channel "home_btn" gives referrer=utm_source%3Dhome_btn.
        String url = "market://details?id=" + pname + "&referrer=utm_source%3D" + channel;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Names a different store activity from the two-argument version, with the same
            // implicit fallback.
            intent.setClassName(GOOGLEPLAYAPP, "com.android.vending.AssetBrowserActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 启动第三方市场
     * 
     * @param context
     * @param pname
     *            包名
     */
    public static void startMarkets(Context context, final String pname) {
        // Implicit only, so any installed market app may answer, and any failure is dropped
        // silently. Unlike the other launchers, it sets no NEW_TASK flag.
        try {
            String url = "market://details?id=" + pname;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    public static void showMobogenie(String channeStr) {
    }

    /**
     * 启动Mobo市场
     * 
     * @param context
     */
    private static void openMobogenie(Context context) {
        // Starts MOBOGENIE_MAINACTIVITY by explicit component; any failure falls through to
        // reOpenMobogenie.
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = new ComponentName(MOBOGENIE_NEW_LITE_PKGNAME, MOBOGENIE_MAINACTIVITY);
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (Exception e) {
            reOpenMobogenie(context);
        }
    }

    private static void reOpenMobogenie(Context context) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and then nothing starts. Launch errors are ignored.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(MOBOGENIE_NEW_LITE_PKGNAME);
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory("android.intent.category.LAUNCHER");
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }
}
