package com.velvotor.matrixvpn.Ads_Module;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.HashMap;

/**
 * Keeps one loaded native ad per placement for an ad screen that takes its ad by placement
 * (MyAdActivity with an "AdScreen" other than CACHE). The OnLevel listeners hand their loaded ads
 * to it.
 */
public class AdLoadManager {
    private static AdLoadManager instance;
    private final HashMap<AdPlacement, NativeAdHolder> ads = new HashMap<>();

    public static AdLoadManager getInstance() {
        if (instance == null)
            instance = new AdLoadManager();
        return instance;
    }

    /**
     * Returns the placement's ad and forgets it, or null when it has none.
     */
    public NativeAdHolder removeAd(AdPlacement placement) {
        return ads.remove(placement);
    }

    /**
     * Destroys and forgets the placement's ad, if it has one.
     */
    public void destroyAd(AdPlacement placement) {
        NativeAdHolder holder = ads.remove(placement);
        if (holder != null && holder.getNativeAd() != null)
            holder.getNativeAd().destroy();
    }

    public static void onLevel1Loaded(AdLoadManager loadManager, AdPlacement placement, String[] ids, NativeAdHolder firstHolder, NativeAdHolder secondHolder, NativeAdHolder thirdHolder, UnifiedNativeAd nativeAd) {
        loadManager.storeAd(placement, firstHolder, ids[0], AdPriority.LEVEL_1, nativeAd);
    }

    public static void onLevel2Loaded(AdLoadManager loadManager, AdPlacement placement, String[] ids, NativeAdHolder firstHolder, NativeAdHolder secondHolder, NativeAdHolder thirdHolder, UnifiedNativeAd nativeAd) {
        loadManager.storeAd(placement, secondHolder, ids[1], AdPriority.LEVEL_2, nativeAd);
    }

    public static void onLevel3Loaded(AdLoadManager loadManager, AdPlacement placement, String[] ids, NativeAdHolder firstHolder, NativeAdHolder secondHolder, NativeAdHolder thirdHolder, UnifiedNativeAd nativeAd) {
        loadManager.storeAd(placement, thirdHolder, ids[2], AdPriority.LEVEL_3, nativeAd);
    }

    /**
     * The placement keeps its highest-priority ad: a lower level never replaces a higher one.
     */
    private void storeAd(AdPlacement placement, NativeAdHolder holder, String id, AdPriority level, UnifiedNativeAd nativeAd) {
        holder.setNativeAd(nativeAd);
        holder.setId(id);
        holder.setLevel(level);
        holder.setState(AdState.LOADED);
        NativeAdHolder current = ads.get(placement);
        if (current == null || current.getLevel().ordinal() >= level.ordinal())
            ads.put(placement, holder);
    }
}
