/*
 * Caches native ads per screen placement, separately from AdCache, with at most one holder per
 * priority level for each of four placements. loadAll and loadAd request the missing levels of a
 * placement unless payment is done; SDK callbacks build holders, and storeAd adds them or replaces
 * older ones. getAd removes the highest level present, then refills that placement and drops its
 * ads at least 50 minutes old. Clicks raise the shared click counter and start analytics.
 */
package com.velvotor.matrixvpn.Ads_Module;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.matrixvpn.strongswan.logic.StrongSwanApplication;

import com.velvotor.servers.ServerCache;

public class OnScreenAdCache {
    private static OnScreenAdCache instance;
    private Context context;
    /**
     * Holders per placement. getAd can store a null list back, and every reader here checks for a
     * missing or null entry.
     */
    private HashMap<AdPlacement, ArrayList<NativeAdHolder>> cache;
    private final String logTag = "AdsOnScreenCacheLogData";
    /**
     * The placements that loadAll and refreshAll walk, in this order.
     */
    private final ArrayList<AdPlacement> types = new ArrayList<>();
    public OnScreenAdCache(Context context) {
        this.context=context;
        cache = new HashMap<>();
        types.add(AdPlacement.ONSCREEN_HOME);
        types.add(AdPlacement.ONSCREEN_DISCONNECTION);
        types.add(AdPlacement.ONSCREEN_LOCATION);
        types.add(AdPlacement.ONSCREEN_SETTINGS);
        loadAll();
    }

    /**
     * Lazy singleton built with the application context. The constructor is public, so callers can
     * also create separate instances.
     */
    public static OnScreenAdCache getInstance() {
        if(instance == null)
            instance = new OnScreenAdCache(StrongSwanApplication.getContext());
        return instance;
    }

    /**
     * True for any entry, whatever its level or load state.
     */
    public Boolean hasCachedAd(AdPlacement type){
        return cache.get(type)!=null && cache.get(type).size()>0;
    }

    public void loadAll() {
        if(AdsUtils.isPaymentDone())
            return;
        for (int i=0;i<types.size();i++)
            loadAd(types.get(i));
    }

    /**
     * Only sweeps expired ads and requests nothing, so emptied levels are refilled by the next
     * loadAd or getAd.
     */
    public void refreshAll(){
        for (int i=0;i<types.size();i++)
            disposeExpiredAds(types.get(i));
    }
    public void loadAd(AdPlacement type){
        if(AdsUtils.isPaymentDone())
            return;
        // Requests while this placement's count is at most AdConfig.cacheLimit, the same limit
        // AdCache compares with its total across both types.
        if(countAds(type)<= AdConfig.cacheLimit)
            loadAdsForType(type);
    }

    /**
     * Each level gets its own listener pair, so the loaded callback knows which id and level to
     * record. Null ids are replaced by empty strings in the array returned by getAdIds.
     */
    private void loadAdsForType(final AdPlacement type) {
        final String[] ids = type.getAdIds();
        ids[0] = ids[0]==null? "":ids[0];
        ids[1] = ids[1]==null? "":ids[1];
        ids[2] = ids[2]==null? "":ids[2];

        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener level1LoadedListener = nativeAd -> onLevel1AdLoaded(type,ids, nativeAd);
        AdListener level1Listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("d",logTag +"->onAdFailedToLoad(): level 1 ad failed with code: " + i + " for " + type + ", id:" + ids[0]);
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d("d", logTag + "->onAdClicked: ");
                ServerCache.incrementClickCounter(context,"SharedPrefClickKey");
                AdsUtils.initAnalytics(context);
            }
        };

        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener level2LoadedListener = nativeAd -> onLevel2AdLoaded(type,ids, nativeAd);
        AdListener level2Listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("d",logTag + "->onAdFailedToLoad(): level 2 ad failed with code: " + i + " for " + type + ", id:" + ids[1]);
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d("d", logTag + "->onAdClicked: ");
                ServerCache.incrementClickCounter(context,"SharedPrefClickKey");
                AdsUtils.initAnalytics(context);
            }
        };

        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener level3LoadedListener = nativeAd -> onLevel3AdLoaded(type,ids, nativeAd);
        AdListener level3Listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("d", logTag + "->onAdFailedToLoad(): level 3 ad failed with code: " + i + " for " + type + ", id:" + ids[2]);
                super.onAdFailedToLoad(i);
            }
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d("d", logTag + "->onAdClicked: ");
                ServerCache.incrementClickCounter(context, "SharedPrefClickKey");
                AdsUtils.initAnalytics(context);
            }
        };
        try {
            // A level is requested only when its id is non-empty and the placement has no holder
            // of that level. The check ignores load state. An exception from one request skips the
            // later levels in this pass.
            if(!ids[0].equals("") && !hasLevel(cache.get(type),AdPriority.LEVEL_1))
                requestNativeAd(ids[0],level1LoadedListener,level1Listener);
            if(!ids[1].equals("") && !hasLevel(cache.get(type),AdPriority.LEVEL_2))
                requestNativeAd(ids[1],level2LoadedListener,level2Listener);
            if(!ids[2].equals("") && !hasLevel(cache.get(type),AdPriority.LEVEL_3))
                requestNativeAd(ids[2],level3LoadedListener,level3Listener);
            Log.d("d",logTag+"->loadNativeAds(): ads requested for "+type.name()
                    .concat(" with ids,[ ")
                    .concat(ids[0])
                    .concat(" , ")
                    .concat(ids[1])
                    .concat(" , ")
                    .concat(ids[2])
                    .concat(" ]"));
        }
        catch (Exception e){
            Log.e("d",logTag+"->loadNativeAds(): ERROR\n"+Log.getStackTraceString(e));
        }
    }

    /**
     * Wraps the loaded ad in a holder marked LOADED with the level-1 id and files it through
     * storeAd. The level-2 and level-3 callbacks differ only in index and level.
     */
    private void onLevel1AdLoaded(AdPlacement type,String[] ids,UnifiedNativeAd nativeAd) {
        Log.d("d",logTag+"->startNativeAds: level 1 ad loaded for "+type.name().concat(", id: ").concat(ids[0]));
        NativeAdHolder fullNativeHolder = new NativeAdHolder();
        fullNativeHolder.setNativeAd(nativeAd);
        fullNativeHolder.setId(ids[0]);
        fullNativeHolder.setLevel(AdPriority.LEVEL_1);
        fullNativeHolder.setState(AdState.LOADED);
        storeAd(type,fullNativeHolder);
    }

    private void onLevel2AdLoaded(AdPlacement type, String[] ids,UnifiedNativeAd nativeAd) {
        Log.d("d",logTag+"->startNativeAds: level 2 ad loaded for "+type.name().concat(", id: ").concat(ids[1]));
        NativeAdHolder fullNativeHolder = new NativeAdHolder();
        fullNativeHolder.setNativeAd(nativeAd);
        fullNativeHolder.setId(ids[1]);
        fullNativeHolder.setLevel(AdPriority.LEVEL_2);
        fullNativeHolder.setState(AdState.LOADED);
        storeAd(type,fullNativeHolder);
    }

    private void onLevel3AdLoaded(AdPlacement type, String[] ids, UnifiedNativeAd nativeAd) {
        Log.d("d",logTag+"->startNativeAds: level 3 ad loaded for "+type.name().concat(", id: ").concat(ids[2]));
        NativeAdHolder fullNativeHolder = new NativeAdHolder();
        fullNativeHolder.setNativeAd(nativeAd);
        fullNativeHolder.setId(ids[2]);
        fullNativeHolder.setLevel(AdPriority.LEVEL_3);
        fullNativeHolder.setState(AdState.LOADED);
        storeAd(type,fullNativeHolder);
    }

    /**
     * Builds and sends one native request. Exceptions reach the catch in loadAdsForType.
     */
    private void requestNativeAd(String id, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener, AdListener adListener) {
        new AdLoader.Builder(context, id)
                .forUnifiedNativeAd(loadedListener)
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * An ad whose level already exists replaces the older holder, whose ad is destroyed.
     */
    private void storeAd(AdPlacement type, NativeAdHolder holder) {
        // Whether the holder is replaced or added depends only on whether its level is present,
        // not on list size, so ads stored here keep at most one holder per level.
        if (hasLevel(cache.get(type),holder.getLevel()))
            replaceAd(type,holder);
        else
            addAd(type,holder);
    }

    /**
     * Removes and returns LEVEL_1 if present, else LEVEL_2, else LEVEL_3, or null when the
     * placement is empty. The caller owns the returned ad. Unlike AdCache, no on-demand level
     * filter applies.
     */
    public NativeAdHolder getAd(AdPlacement type){
        NativeAdHolder ads = null;
        ArrayList<NativeAdHolder> cacheArrayList = cache.get(type);
        if (hasLevel(cacheArrayList,AdPriority.LEVEL_1))
            ads=cacheArrayList.remove(indexOfLevel(cacheArrayList,AdPriority.LEVEL_1).intValue());
        else if (hasLevel(cacheArrayList,AdPriority.LEVEL_2))
            ads=cacheArrayList.remove(indexOfLevel(cacheArrayList,AdPriority.LEVEL_2).intValue());
        else if (hasLevel(cacheArrayList,AdPriority.LEVEL_3))
            ads=cacheArrayList.remove(indexOfLevel(cacheArrayList,AdPriority.LEVEL_3).intValue());
        cache.put(type, cacheArrayList);

        // The refill comes before the sweep, so a level dropped as expired is requested only on a
        // later call.
        loadAd(type);
        disposeExpiredAds(type);
        return ads;
    }

    /**
     * Checks the level only, not the load state.
     */
    private Boolean hasLevel(ArrayList<NativeAdHolder> onScreenAds, AdPriority level) {
        if (onScreenAds!=null)
            for (int i = 0; i < onScreenAds.size(); i++)
                if (onScreenAds.get(i).getLevel()==level)
                    return true;
        return false;
    }

    /**
     * Returns the last index with the level, or -1. getAd calls it only after hasLevel found a
     * match.
     */
    private Integer indexOfLevel(ArrayList<NativeAdHolder> onScreenAds, AdPriority level){
        int pos = -1;
        if (onScreenAds!=null)
            for (int i = 0; i < onScreenAds.size(); i++) {
                if (onScreenAds.get(i).getLevel()==level)
                    pos=i;
            }
        return pos;
    }

    private void addAd(AdPlacement type, NativeAdHolder adHolder){
        ArrayList<NativeAdHolder> cacheArrayList = cache.get(type);
        if (null==cacheArrayList)
            cacheArrayList = new ArrayList<>();
        cacheArrayList.add(adHolder);
        cache.put(type,cacheArrayList);
    }

    /**
     * Every entry of the level is overwritten and each old ad is destroyed. When the placement has
     * no list yet, a new list holding just this holder is stored.
     */
    private void replaceAd(AdPlacement type, NativeAdHolder adHolder) {
        ArrayList<NativeAdHolder> onScreenAds = cache.get(type);
        if (onScreenAds != null) {
            for (int i = 0; i < onScreenAds.size(); i++)
                if (onScreenAds.get(i).getLevel() == adHolder.getLevel())
                    onScreenAds.set(i, adHolder).getNativeAd().destroy();
        } else {
            onScreenAds = new ArrayList<>();
            onScreenAds.add(adHolder);
        }
        cache.put(type, onScreenAds);
    }

    private Integer countAds(AdPlacement type) {
        if(cache.get(type)!=null)
            return cache.get(type).size();
        else
            return 0;
    }

    /**
     * Same 50-minute rule as AdCache, with truncated minutes, so an ad 49 min 59 s old stays.
     * Expired ads are destroyed and removed, and the index steps back so the shifted element is
     * still checked.
     */
    private void disposeExpiredAds(AdPlacement type) {
        ArrayList<NativeAdHolder> onScreenAdHolder = cache.get(type);
        if (onScreenAdHolder == null) return;
        try {
            for (int i = 0; i < onScreenAdHolder.size(); i++) {
                long diff = (new Date().getTime() - onScreenAdHolder.get(i).getLoadTime().getTime());
                long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                if (diffInMinutes >= 50) {
                    // Logs under AdCache's tag rather than this class's logTag.
                    Log.d("AdsCacheLogData", "disposeAd(): destroying native ad, id = ".concat(onScreenAdHolder.get(i).getId()));
                    onScreenAdHolder.get(i).getNativeAd().destroy();
                    onScreenAdHolder.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
            Log.e("AdsCacheLogData", "disposeAd(): ERROR\n" + Log.getStackTraceString(e));
        }
        cache.put(type, onScreenAdHolder);
    }
}
