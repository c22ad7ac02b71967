package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's request (the ad service is not rebuilt; see InterstitialAd).
 */
public class AdRequest {
    /** The code an ad load fails with when no ad is served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Reports, on the main thread, that no ad was served: the stand-ins never have one. */
    static void failLater(final AdListener listener) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
