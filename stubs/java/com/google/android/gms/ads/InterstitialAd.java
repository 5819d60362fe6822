// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): no ad server here.
// loadAd reports a loaded ad later on the main looper; show shows nothing and reports the ad
// closed later on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialStandIn";
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    /**
     * An ad is shown once; showing one that is not loaded does nothing.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        Log.d(TAG, "showing placeholder interstitial, id= " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.onAdClosed();
        });
    }
}
