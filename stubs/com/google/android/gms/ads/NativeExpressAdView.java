package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads SDK's native express view. The ad service is not rebuilt: the view stays
 * empty and loadAd reports onAdFailedToLoad on the main thread.
 */
public class NativeExpressAdView extends FrameLayout {
    private AdListener mListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(mListener);
    }
}
