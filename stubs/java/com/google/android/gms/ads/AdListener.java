// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the ad callbacks that the
// app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
