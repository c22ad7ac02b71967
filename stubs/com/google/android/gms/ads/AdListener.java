package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener (the ad service is not rebuilt; see InterstitialAd).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
