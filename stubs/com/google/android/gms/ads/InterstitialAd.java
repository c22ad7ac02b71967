package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's interstitial. The ad service is not rebuilt: no ad is ever served,
 * so loadAd reports onAdFailedToLoad on the main thread and show has nothing to show.
 */
public class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(mListener);
    }

    public void show() {
    }
}
