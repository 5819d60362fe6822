package com.velvotor.matrixvpn.Ads_Module;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A loaded native ad with the id and level of the request that brought it.
 */
public class NativeAdHolder extends AdHolder {
    private UnifiedNativeAd nativeAd;

    public NativeAdHolder() {
    }

    public NativeAdHolder(UnifiedNativeAd nativeAd, AdHolder request) {
        super(request.getId(), request.getLevel());
        this.nativeAd = nativeAd;
        setState(AdState.LOADED);
    }

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
