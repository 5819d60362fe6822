package com.velvotor.matrixvpn.Ads_Module;

import com.google.android.gms.ads.InterstitialAd;

/**
 * A loaded interstitial with the id and level of the request that brought it.
 */
public class InterstitialAdHolder extends AdHolder {
    private InterstitialAd interstitialAd;

    public InterstitialAdHolder(InterstitialAd interstitialAd, AdHolder request) {
        super(request.getId(), request.getLevel());
        this.interstitialAd = interstitialAd;
        setState(AdState.LOADED);
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }
}
