/*
 * Keeps one shared cache of preloaded native and interstitial ads at three priority levels,
 * requests at most one ad per level and type, and hands out the highest allowed level on demand.
 * preloadAds rebuilds the ad-unit ids from AdConfig and calls loadAds, whose requests finish later
 * in SDK callbacks that add or replace holders in the shared cache map. getNativeAdHolder and
 * getInterstitialHolder remove the chosen holder, then trigger a refill and a sweep of entries at
 * least 50 minutes old. Loaded-ad and click counts are stored through ServerCache, and the click
 * count decides whether interstitials are loaded.
 */
package com.velvotor.matrixvpn.Ads_Module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.velvotor.servers.ServerCache;

public class AdCache {

    private final String logTag = "AdsCacheLogData";
    public ArrayList<String> nativeIds;
    public ArrayList<String> interstitialIds;
    /**
     * Holders per ad type. addAd creates the lists lazily, and getInterstitialHolder may store a
     * null list back, so every reader here checks for a missing or null entry.
     */
    public HashMap<AdType, ArrayList<AdHolder>> cache = new HashMap<>();
    /**
     * Once the native list holds this many entries, a new native ad takes the slot of its level
     * instead of being appended.
     */
    private final int maxLoadedNative = 3;
    /**
     * The same threshold for interstitials, applied in the loaded callback of loadInterstitialAd.
     */
    private final int maxLoadedInterstitial = 3;
    private final int maxCachedAds = 6;
    int nativeLevel1Count = 0;
    int nativeLevel2Count = 0;
    int nativeLevel3Count = 0;
    int interstitialLevel1Count = 0;
    int interstitialLevel2Count = 0;
    int interstitialLevel3Count = 0;
    Context context;

    /**
     * Sends the first round of requests right away through preloadAds, so the context must already
     * be able to serve ad requests.
     */
    public AdCache(Context context) {
        Log.d(logTag, "Cache is started");
        this.context = context;
        preloadAds();
    }

    /**
     * Goes through disposeAllAds, which destroys every native entry and removes it from its list.
     */
    public void stop() {
        Log.d(logTag, "onStop(): cache is stopping");
        disposeAllAds();
    }

    /**
     * Ids are rebuilt before each round, so changes to AdConfig apply on the next call. Loading
     * goes ahead while the total across both types is at most AdConfig.cacheLimit: with a limit of
     * 4, a count of 4 still loads and 5 does not.
     */
    public void preloadAds() {
        loadIds();
        if (countAllAds() <= AdConfig.cacheLimit)
            loadAds();
        else
            Log.d(logTag, "run(): cache is full , count = " + countAllAds());
    }

    /**
     * Requests a level only when its id is non-empty, no loaded ad of that level is cached, and
     * AdConfig enables it. Index 0, 1 and 2 of the id lists map to LEVEL_1, LEVEL_2 and LEVEL_3.
     * Results arrive asynchronously, so a second call made before a callback can request the same
     * level again.
     */
    public void loadAds() {
        if (!nativeIds.get(0).isEmpty() &&
                !hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_1) &&
                isLevelEnabled(AdType.NATIVE, AdPriority.LEVEL_1)) {
            loadNativeAd(new AdHolder(nativeIds.get(0), AdPriority.LEVEL_1));
            nativeLevel1Count++;
        }
        if (!nativeIds.get(1).isEmpty() &&
                !hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_2) &&
                isLevelEnabled(AdType.NATIVE, AdPriority.LEVEL_2)) {
            loadNativeAd(new AdHolder(nativeIds.get(1), AdPriority.LEVEL_2));
            nativeLevel2Count++;
        }
        if (!nativeIds.get(2).isEmpty() &&
                !hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_3) &&
                isLevelEnabled(AdType.NATIVE, AdPriority.LEVEL_3)) {
            loadNativeAd(new AdHolder(nativeIds.get(2), AdPriority.LEVEL_3));
            nativeLevel3Count++;
        }

        // interstitials are only loaded while the click counter is below the limit
        if (ServerCache.getInteger(context, "SharedPrefClickKey") < AdConfig.clickLimit) {

            if (!interstitialIds.get(0).isEmpty() &&
                    !hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_1) &&
                    isLevelEnabled(AdType.INTERSTITIAL, AdPriority.LEVEL_1)) {
                loadInterstitialAd(new AdHolder(interstitialIds.get(0), AdPriority.LEVEL_1));
                interstitialLevel1Count++;
            }
            if (!interstitialIds.get(1).isEmpty() &&
                    !hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_2) &&
                    isLevelEnabled(AdType.INTERSTITIAL, AdPriority.LEVEL_2)) {
                loadInterstitialAd(new AdHolder(interstitialIds.get(1), AdPriority.LEVEL_2));
                interstitialLevel2Count++;
            }
            if (!interstitialIds.get(2).isEmpty() &&
                    !hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_3) &&
                    isLevelEnabled(AdType.INTERSTITIAL, AdPriority.LEVEL_3)) {
                loadInterstitialAd(new AdHolder(interstitialIds.get(2), AdPriority.LEVEL_3));
                interstitialLevel3Count++;
            }
        }
    }

    /**
     * Builds a native request for the holder's unit id. On success onNativeAdLoaded stores the ad.
     * On failure only a log line is written, so the level stays empty until a later loadAds. A
     * click raises the shared click counter, which loadAds compares with AdConfig.clickLimit, and
     * sets MyAdActivity.shouldGoNext.
     */
    private void loadNativeAd(AdHolder holder) {
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener = nativeAd -> onNativeAdLoaded(holder, nativeAd);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d(logTag, String.format("loadFullNativeAds(): full native failed. code: %d, level= %s, Id= %s", i, holder.getLevel().name(), holder.getId()));
            }

            @Override
            public void onAdClicked() {
                Log.d(logTag, String.format("loadFullNativeAds():  full native ad clicked, level= %s, Id= %s", holder.getLevel().name(), holder.getId()));
                ServerCache.incrementClickCounter(context, "SharedPrefClickKey");
                MyAdActivity.shouldGoNext = true;
                super.onAdClicked();
            }
        };

        // Builder or load exceptions are printed and swallowed, and the level is left unrequested.
        try {
            new AdLoader.Builder(context, holder.getId())
                    .forUnifiedNativeAd(loadedListener)
                    .withAdListener(adListener)
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build().loadAd(new AdRequest.Builder().build());
            Log.d(logTag, String.format("loadFullNativeAds(): requesting native ad, level= %s, Id= %s", holder.getLevel().name(), holder.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the SDK callback. At three or more cached natives, replaceAd is used: a new
     * LEVEL_2 overwrites the cached LEVEL_2, whose ad is destroyed. If no entry has that level,
     * replaceAd appends, so the list can grow past three.
     */
    private void onNativeAdLoaded(AdHolder holder, UnifiedNativeAd nativeAd) {
        NativeAdHolder fullNativeHolder = new NativeAdHolder(nativeAd, holder);
        // when the cache is full, the ad of the same level is replaced
        if (countAds(AdType.NATIVE) >= maxLoadedNative)
            replaceAd(AdType.NATIVE, fullNativeHolder);
        else
            addAd(AdType.NATIVE, fullNativeHolder);
        // Counts every successful load, native or interstitial, under the SharedPrefAdLoaded key,
        // using the same helper that counts clicks.
        ServerCache.incrementClickCounter(context, "SharedPrefAdLoaded");
        Log.d(logTag, String.format("loadFullNativeAds(): full native ad loaded ,level= %s, Id= %s", holder.getLevel().name(), holder.getId()));
        AdsUtils.logCacheCount("after native ad loaded");
    }

    /**
     * Creates the interstitial, attaches a listener that files it into the cache once loaded, then
     * schedules the request. The ad sits in a one-element array, so the listener and the posted
     * request both read the same instance.
     */
    private void loadInterstitialAd(AdHolder holder) {

        final InterstitialAd[] interstitialAd = {new InterstitialAd(context)};
        interstitialAd[0].setAdUnitId(holder.getId());

        interstitialAd[0].setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d(logTag, String.format("loadInterstitialAd(): interstitial failed. code= %d, level= %s, Id= %s", i, holder.getLevel().name(), holder.getId()));
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                InterstitialAdHolder interstitialHolder = new InterstitialAdHolder(interstitialAd[0], holder);
                // Same capacity rule as for natives. An interstitial that is replaced is only
                // dropped from the list and is never destroyed.
                if (countAds(AdType.INTERSTITIAL) >= maxLoadedInterstitial)
                    replaceAd(AdType.INTERSTITIAL, interstitialHolder);
                else
                    addAd(AdType.INTERSTITIAL, interstitialHolder);
                ServerCache.incrementClickCounter(context, "SharedPrefAdLoaded");
                Log.d(logTag, String.format("loadInterstitialAd(): interstitial ad loaded, level= %s, Id= %s", holder.getLevel().name(), holder.getId()));
                AdsUtils.logCacheCount("after interstitial ad loaded");
            }
        });
        try {
            // loadAd is posted to the main looper, so it runs on the main thread after this method
            // returns. The catch covers only the posting, not the request itself.
            new Handler(Looper.getMainLooper()).post(() -> requestInterstitialAd(holder, interstitialAd[0]));
        } catch (Exception e) {
            Log.e(logTag, "loadInterstitialAd(): EXCEPTION CAUGHT: \n" + Log.getStackTraceString(e));
        }

    }

    private void requestInterstitialAd(AdHolder holder, InterstitialAd interstitialAd) {
        Log.d(logTag, String.format("loadInterstitialAd(): requesting interstitial ad, level= %s, Id= %s", holder.getLevel().name(), holder.getId()));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Tries LEVEL_1, then LEVEL_2, then LEVEL_3, and takes the first level that is allowed for
     * this call and has a loaded ad. That holder is removed from the cache, so the caller owns it.
     * With onScreenLoaded false every level is allowed; with true only the levels in
     * AdConfig.nativeLevelsOnDemand. Returns null when nothing qualifies or an exception is
     * caught.
     */
    public NativeAdHolder getNativeAdHolder(Boolean onScreenLoaded) {
        ArrayList<AdHolder> fullNativeAds = cache.get(AdType.NATIVE);
        NativeAdHolder fullNativeAdHolder = null;
        try {
            if (isLevelAllowed(onScreenLoaded, AdType.NATIVE, AdPriority.LEVEL_1) &&
                    hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_1))
                fullNativeAdHolder = (NativeAdHolder) fullNativeAds.remove(indexOfLevel(fullNativeAds, AdPriority.LEVEL_1).intValue());
            else if (isLevelAllowed(onScreenLoaded, AdType.NATIVE, AdPriority.LEVEL_2) &&
                    hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_2))
                fullNativeAdHolder = (NativeAdHolder) fullNativeAds.remove(indexOfLevel(fullNativeAds, AdPriority.LEVEL_2).intValue());
            else if (isLevelAllowed(onScreenLoaded, AdType.NATIVE, AdPriority.LEVEL_3) &&
                    hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_3))
                fullNativeAdHolder = (NativeAdHolder) fullNativeAds.remove(indexOfLevel(fullNativeAds, AdPriority.LEVEL_3).intValue());
            cache.put(AdType.NATIVE, fullNativeAds);
        } catch (Exception e) {
            Log.e(logTag, "getFullNativeAd(): EXCEPTION CAUGHT\n" + Log.getStackTraceString(e));
        }
        if (fullNativeAdHolder != null) {
            Log.d(logTag, String.format("getFullNativeAd(): returning Native ad from cache, level= %s, Id= %s", fullNativeAdHolder.getLevel().name(), fullNativeAdHolder.getId()));
            AdsUtils.logCacheCount("after showing native ad, level= " + fullNativeAdHolder.getLevel().name());
        } else
            Log.d(logTag, "getFullNativeAd(): returning empty Native ad from cache");
        // The refill runs before the expiry sweep. A level whose ad the sweep drops still counts
        // as filled here, so it is requested again only on a later call.
        preloadAds();
        disposeExpiredAds();
        return fullNativeAdHolder;
    }

    /**
     * Same selection rules as getNativeAdHolder(), using the interstitial on-demand levels.
     */
    public InterstitialAdHolder getInterstitialHolder(Boolean onScreenLoaded) {
        ArrayList<AdHolder> interstitialAds = cache.get(AdType.INTERSTITIAL);
        InterstitialAdHolder interstitialAdHolder = null;
        try {
            if (isLevelAllowed(onScreenLoaded, AdType.INTERSTITIAL, AdPriority.LEVEL_1) &&
                    hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_1))
                interstitialAdHolder = (InterstitialAdHolder) interstitialAds.remove(indexOfLevel(interstitialAds, AdPriority.LEVEL_1).intValue());
            else if (isLevelAllowed(onScreenLoaded, AdType.INTERSTITIAL, AdPriority.LEVEL_2) &&
                    hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_2))
                interstitialAdHolder = (InterstitialAdHolder) interstitialAds.remove(indexOfLevel(interstitialAds, AdPriority.LEVEL_2).intValue());
            else if (isLevelAllowed(onScreenLoaded, AdType.INTERSTITIAL, AdPriority.LEVEL_3) &&
                    hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_3))
                interstitialAdHolder = (InterstitialAdHolder) interstitialAds.remove(indexOfLevel(interstitialAds, AdPriority.LEVEL_3).intValue());
        } catch (Exception e) {
            Log.e(logTag, "getInterstitialAd(): EXCEPTION CAUGHT\n" + Log.getStackTraceString(e));
        }
        // Stored back even when the list was null, which leaves a null entry for the type. The
        // null checks in the other methods handle that.
        cache.put(AdType.INTERSTITIAL, interstitialAds);
        if (interstitialAdHolder != null) {
            Log.d(logTag, String.format("getInterstitialAd(): returning Interstitial ad from cache, level= %s, Id= %s", interstitialAdHolder.getLevel().name(), interstitialAdHolder.getId()));
            AdsUtils.logCacheCount("after showing interstitial ad, level= " + interstitialAdHolder.getLevel().name());

        } else
            Log.d(logTag, "getInterstitialAd(): returning empty Interstitial ad from cache");
        preloadAds();
        disposeExpiredAds();
        return interstitialAdHolder;
    }

    /**
     * Only entries whose isLoaded() returns true count, so a holder of the right level that is not
     * loaded still lets loadAds request that level.
     */
    public Boolean hasCachedAd(AdType adType, AdPriority level) {
        ArrayList<AdHolder> ads = cache.get(adType);
        if (ads != null)
            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i).getLevel() == level && ads.get(i).isLoaded())
                    return true;
            }
        return false;
    }

    /**
     * True when the type has any entry at all, whatever its level or load state.
     */
    public Boolean hasAd(AdType adType) {
        ArrayList<AdHolder> ads = cache.get(adType);
        return !(ads == null || ads.size() == 0);
    }

    /**
     * Returns the index of the last loaded entry with the level, or -1. The getters call it only
     * after hasCachedAd found a match, so -1 is never passed to remove there.
     */
    private Integer indexOfLevel(ArrayList<AdHolder> adHolders, AdPriority level) {
        int pos = -1;
        if (adHolders != null)
            for (int i = 0; i < adHolders.size(); i++) {
                if (adHolders.get(i).getLevel() == level && adHolders.get(i).isLoaded())
                    pos = i;
            }
        return pos;
    }

    /**
     * Null ids become empty strings, which loadAds skips through isEmpty(). Both lists always hold
     * three entries, one per level.
     */
    private void loadIds() {
        nativeIds = new ArrayList<>();
        interstitialIds = new ArrayList<>();
        nativeIds.add(AdConfig.nativeLevel1Id==null? "":AdConfig.nativeLevel1Id);
        nativeIds.add(AdConfig.nativeLevel2Id==null? "":AdConfig.nativeLevel2Id);
        nativeIds.add(AdConfig.nativeLevel3Id==null? "":AdConfig.nativeLevel3Id);

        interstitialIds.add(AdConfig.interstitialLevel1Id==null? "":AdConfig.interstitialLevel1Id);
        interstitialIds.add(AdConfig.interstitialLevel2Id==null? "":AdConfig.interstitialLevel2Id);
        interstitialIds.add(AdConfig.interstitialLevel3Id==null? "":AdConfig.interstitialLevel3Id);
        Log.d(logTag, "setIds(): all ids set");
    }

    /**
     * The cast must match the list type: a holder of the wrong class here throws
     * ClassCastException.
     */
    private void addAd(AdType type, AdHolder adHolder) {
        ArrayList<AdHolder> cacheArrayList = cache.get(type);
        if (null == cacheArrayList)
            cacheArrayList = new ArrayList<>();
        if (type == AdType.NATIVE)
            cacheArrayList.add((NativeAdHolder) adHolder);
        else
            cacheArrayList.add((InterstitialAdHolder) adHolder);
        cache.put(type, cacheArrayList);
    }

    public Integer countAds(AdType type) {
        ArrayList<AdHolder> adHolders = cache.get(type);
        if (adHolders != null && adHolders.size() > 0)
            return adHolders.size();
        else
            return 0;
    }

    /**
     * The total that preloadAds compares with AdConfig.cacheLimit.
     */
    public Integer countAllAds() {

        return countAds(AdType.NATIVE) + countAds(AdType.INTERSTITIAL);

    }

    /**
     * The first entry with the same level is overwritten, and a native ad it held is destroyed.
     * With no such entry, the ad is added.
     */
    private void replaceAd(AdType type, AdHolder adHolder) {
        ArrayList<AdHolder> cacheArrayList = cache.get(type);
        if (null != cacheArrayList)
            for (int i = 0; i < cacheArrayList.size(); i++) {
                if (cacheArrayList.get(i).getLevel() == adHolder.getLevel()) {
                    AdHolder replaced = cacheArrayList.set(i, adHolder);
                    if (replaced instanceof NativeAdHolder)
                        ((NativeAdHolder) replaced).getNativeAd().destroy();
                    // Stops at the first match, so any later entries of the same level are left in
                    // place.
                    return;
                }
            }
        addAd(type, adHolder);
    }

    public Boolean isCacheEmpty() {
        return countAllAds() == 0;
    }

    /**
     * Drops every entry at least 50 minutes old. toMinutes truncates, so an ad 49 min 59 s old
     * gives 49 and stays. Natives are destroyed before removal; interstitials are only removed.
     */
    private void disposeExpiredAds() {
        try {
            ArrayList<AdHolder> fullNativeAds = cache.get(AdType.NATIVE);
            if (fullNativeAds != null)
                for (int i = 0; i < fullNativeAds.size(); i++) {
                    long diff = (new Date().getTime() - fullNativeAds.get(i).getLoadTime().getTime());
                    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    if (diffInMinutes >= 50) {
                        Log.d(logTag, "disposeAd(): destroying native ad, id = " + fullNativeAds.get(i).getId());
                        ((NativeAdHolder) fullNativeAds.get(i)).getNativeAd().destroy();
                        fullNativeAds.remove(i);
                        // Steps back after a removal so the element that shifted into index i is
                        // checked too.
                        i--;
                    }
                }
            cache.put(AdType.NATIVE, fullNativeAds);

            ArrayList<AdHolder> interstitialAds = cache.get(AdType.INTERSTITIAL);
            if (interstitialAds != null)
                for (int i = 0; i < interstitialAds.size(); i++) {
                    long diff = (new Date().getTime() - interstitialAds.get(i).getLoadTime().getTime());
                    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    if (diffInMinutes >= 50) {
                        Log.d(logTag, "disposeAd(): destroying interstitial ad, id = " + interstitialAds.get(i).getId());
                        interstitialAds.remove(i);
                        i--;
                    }
                }
            cache.put(AdType.INTERSTITIAL, interstitialAds);
        } catch (Exception e) {
            Log.e(logTag, "disposeAd(): EXCEPTION CAUGHT\n" + Log.getStackTraceString(e));
        }
    }

    private void disposeAllAds() {
        try {
            ArrayList<AdHolder> fullNativeAds = cache.get(AdType.NATIVE);
            if (fullNativeAds != null)
                for (int i = 0; i < fullNativeAds.size(); i++) {
                    ((NativeAdHolder) fullNativeAds.get(i)).getNativeAd().destroy();
                    fullNativeAds.remove(i);
                    // Stepping back keeps the loop at index 0, so the list ends empty unless an
                    // exception stops the loop.
                    i--;
                }
        } catch (Exception e) {
            Log.e(logTag, "disposeAllAd(): EXCEPTION CAUGHT\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Matches the enum's numeric priority against the lists in AdConfig: LEVEL_2 is enabled when
     * the list contains 2. Used only when loading.
     */
    public Boolean isLevelEnabled(AdType type, AdPriority level) {
        switch (type) {
            case NATIVE:
                return AdConfig.nativeLevels.contains(level.priority);
            case INTERSTITIAL:
                return AdConfig.interstitialLevels.contains(level.priority);
            default:
                return false;
        }
    }

    /**
     * Filters levels at retrieval. A false onScreenLoaded allows every level; a true one allows
     * only the on-demand lists. Unboxing a null onScreenLoaded throws, and the getters catch that
     * and return null.
     */
    public Boolean isLevelAllowed(Boolean onScreenLoaded, AdType type, AdPriority level) {
        if (!onScreenLoaded) return true;
        switch (type) {
            case NATIVE:
                return AdConfig.nativeLevelsOnDemand.contains(level.priority);
            case INTERSTITIAL:
                return AdConfig.interstitialLevelsOnDemand.contains(level.priority);
            default:
                return false;
        }
    }
}
