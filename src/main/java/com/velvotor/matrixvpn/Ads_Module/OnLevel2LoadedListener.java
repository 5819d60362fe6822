/*
 * Adapter that keeps a load manager, a placement, an array of ids and three NativeAdHolders from
 * its constructor. When the ads SDK delivers a native ad, it passes that ad and all stored values
 * to the static AdLoadManager.onLevel2Loaded. It holds no other state.
 */
package com.velvotor.matrixvpn.Ads_Module;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class OnLevel2LoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    private final AdLoadManager loadManager;
    private final AdPlacement placement;
    private final String[] ids;
    private final NativeAdHolder firstHolder;
    private final NativeAdHolder secondHolder;
    private final NativeAdHolder thirdHolder;

    public OnLevel2LoadedListener(AdLoadManager loadManager, AdPlacement placement, String[] ids, NativeAdHolder firstHolder, NativeAdHolder secondHolder, NativeAdHolder thirdHolder) {
        this.loadManager = loadManager;
        this.placement = placement;
        this.ids = ids;
        this.firstHolder = firstHolder;
        this.secondHolder = secondHolder;
        this.thirdHolder = thirdHolder;
    }

    /**
     * Values are passed in constructor order, followed by the loaded ad as the last argument.
     */
    @Override
    public final void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        AdLoadManager.onLevel2Loaded(this.loadManager, this.placement, this.ids, this.firstHolder, this.secondHolder, this.thirdHolder, nativeAd);
    }
}
