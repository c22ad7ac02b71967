package com.selrorel.analysis.umeng;

import com.selrorel.MShareApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * The screens' hook into analytics. Actions are passed on to MobclickAgent; the analytics stand-in
 * keeps no sessions, so resume and pause have nothing to report.
 */
public class UMengAnalysisUtil {
    private static final UMengAnalysisUtil sInstance = new UMengAnalysisUtil();

    public static UMengAnalysisUtil getInstance() {
        return sInstance;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onAction(String action) {
        MobclickAgent.onEvent(MShareApplication.mContext, action);
    }
}
