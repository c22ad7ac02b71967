package com.selrorel.config.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrorel.MShareApplication;

/**
 * Switches of the user interface, kept in SharedPreferences.
 */
public class UIConfigManager {
    private static final String PREFS = "ui_config";
    private static final String MOBO_RECOMMEND_VIEW = "mobo_recommend_view";
    private static final UIConfigManager sInstance = new UIConfigManager();

    public static UIConfigManager getInstance() {
        return sInstance;
    }

    /** Whether the history screen's recommendation bar takes taps; true until it is closed. */
    public boolean getMoboRecommendView() {
        return prefs().getBoolean(MOBO_RECOMMEND_VIEW, true);
    }

    public void setMoboRecommendView(boolean show) {
        prefs().edit().putBoolean(MOBO_RECOMMEND_VIEW, show).apply();
    }

    private SharedPreferences prefs() {
        return MShareApplication.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
