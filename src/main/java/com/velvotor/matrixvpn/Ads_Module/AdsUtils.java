/*
 * Routes screen navigation and back presses through ad display unless the user has paid, and also
 * holds logging and config helpers for the ad setup. Every ad path first checks isPaymentDone.
 * Otherwise navigateWithAd and navigateWithCounter use shared counters in Constants to decide
 * whether to force an ad. startActivityWithForceAd and showBackPressAd then use pickAdType to
 * choose between a cached native ad, shown through MyAdActivity, and a cached interstitial shown
 * over the current screen. Ad clicks are counted in ServerCache under "SharedPrefClickKey", capped
 * by AD_CLICK_LIMIT, and reported to Firebase and Flurry through initAnalytics. Port lookups fall
 * back to default arrays, and the logging helpers print aligned name/value tables to logcat.
 */
package com.velvotor.matrixvpn.Ads_Module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.matrixvpn.Terms_Conditions_Feature.Terms_Conditions_Screen;
import com.velvotor.matrixvpn.VPN_Connection_Activity;
import com.velvotor.matrixvpn.VPN_Disconnection_Activity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.matrixvpn.strongswan.logic.StrongSwanApplication;

/**
 * Holds no instance state; every method is static, and the fields below are shared by all callers.
 */
public class AdsUtils {
    /**
     * Number of ad clicks reported through initAnalytics in this process, sent as the
     * "click_add_count" value of each click event.
     */
    static int clickCount;
    /**
     * Read by initAnalytics for a stored "ip" string; while it is null, no click event is sent to
     * either analytics service.
     */
    static SharedPreferences prefs;
    /**
     * Rebuilt for each Firebase click event and kept in this static field between calls.
     */
    static Bundle analyticsBundle;
    /**
     * Last "ip" value read from prefs, overwritten by each initAnalytics call that reaches a read.
     */
    static String ipAddress;

    /**
     * Opens the destination directly, except when the shared switch counter is a nonzero multiple
     * of MAX_SCREEN_SWITCH_LIMIT, which forces an ad. A limit of 0 turns forced ads off and keeps
     * the modulo from dividing by zero.
     */
    public static void navigateWithAd(Context context, Class<?> activity, Intent intent) {

        if (isPaymentDone()) {

            intent.setComponent(new ComponentName(context, activity));
            context.startActivity(intent);
            // Paid users return here, so the switch counter only advances on non-paying
            // navigation.
            return;

        } else {

            // With a limit of 3 and the counter starting at 0, successive calls see 0, 1, 2, 3, 4,
            // 5, 6, so the fourth and seventh calls go through startActivityWithForceAd.
            if (Constants.SCREEN_SWITCH_COUNTER != 0 && Constants.MAX_SCREEN_SWITCH_LIMIT != 0 && Constants.SCREEN_SWITCH_COUNTER % Constants.MAX_SCREEN_SWITCH_LIMIT == 0) {
                startActivityWithForceAd(context, activity, intent);
            } else {
                intent.setComponent(new ComponentName(context, activity));
                context.startActivity(intent);
            }

        }


        // Incremented after the choice, so each navigation is judged by the count of the ones
        // before it.
        Constants.SCREEN_SWITCH_COUNTER += 1;
    }

    /**
     * Forces an ad once Constants.COUNTER has reached Splash_Screen.firstScreenCounter. This
     * method never changes COUNTER, so its choice stays the same from call to call until other
     * code moves that value. It only advances SCREEN_SWITCH_COUNTER, which navigateWithAd reads.
     */
    public static void navigateWithCounter(Context context, Class<?> activity, Intent intent) {


        if (isPaymentDone()) {

            intent.setComponent(new ComponentName(context, activity));
            context.startActivity(intent);
            return;

        } else {

            if (Constants.COUNTER >= Splash_Screen.firstScreenCounter) {
                startActivityWithForceAd(context, activity, intent);
            } else {
                intent.setComponent(new ComponentName(context, activity));
                context.startActivity(intent);
            }

        }
        Constants.SCREEN_SWITCH_COUNTER += 1;
    }

    /**
     * Opens the destination with whichever cached ad pickAdType chooses. A native choice opens
     * MyAdActivity in place of the destination and passes the caller's intent and the destination
     * class name as extras. An interstitial choice starts the destination first and then shows the
     * ad over it. When no ad is usable, or the persisted click count has reached AD_CLICK_LIMIT,
     * it only starts the destination.
     */
    public static void startActivityWithForceAd(Context context, Class<?> activity, Intent intent) {

        if (isPaymentDone()) {

            intent.setComponent(new ComponentName(context, activity));
            context.startActivity(intent);

        } else {

            AdType adType = pickAdType();
            if (adType != null && adType == AdType.NATIVE) {

                // pickAdType looks at priority levels, while this asks whether any native ad is
                // held; without one the user goes straight to the destination.
                if (!AdCacheHolder.getInstance().hasAd(AdType.NATIVE)) {

                    if (intent == null) {
                        context.startActivity(new Intent(context, activity));
                    } else {
                        intent.setComponent(new ComponentName(context, activity));
                        context.startActivity(intent);
                    }

                    Log.d("AdsUtilsLogData", "startActivityWithForceAd: starting activity " + activity.getName());
                } else {
                    // open ad activity
                    Intent adIntent = new Intent(context, MyAdActivity.class);
                    // showWithRestriction takes isAdAllowedFor's result, so it is false when the
                    // destination is one of the five screens that method excludes.
                    adIntent.putExtra("AdScreen", AdPlacement.CACHE);
                    adIntent.putExtra("SourceActivity", context.getClass().getSimpleName());
                    adIntent.putExtra("SourceIntentData", intent);
                    adIntent.putExtra("DestinationActivity", activity.getName());
                    adIntent.putExtra("showWithRestriction", isAdAllowedFor(activity));
                    context.startActivity(adIntent);
                    Log.d("AdsUtilsLogData", "startActivityWithForceAd: starting ad activity ");
                }
            } else {
                // This persisted count, stored under "SharedPrefClickKey", is advanced only inside
                // the listener below. Once it reaches AD_CLICK_LIMIT, every later call navigates
                // without an interstitial until Splash_Screen's daily reset.
                int clickCounter = ServerCache.getInteger(context, "SharedPrefClickKey");
                if (clickCounter < Constants.AD_CLICK_LIMIT) {

                    // A one-element array lets the anonymous listener clear the holder reference,
                    // since locals captured by it must be effectively final. isAdAllowedFor
                    // decides which holder the cache hands back.
                    final InterstitialAdHolder[] interstitialHolder = {AdCacheHolder.getInstance().getInterstitialHolder(isAdAllowedFor(activity))};
                    if (interstitialHolder[0] != null && interstitialHolder[0].getInterstitialAd() != null) {

                        // The listener is attached before show() so that a click or close on this
                        // ad is caught. A click raises the persisted count that the AD_CLICK_LIMIT
                        // check reads, then reports the click to analytics.
                        interstitialHolder[0].getInterstitialAd().setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClosed() {
                                Log.d("interstitialAdListener", "onAdClosed: ");
                                // On close the ad is cleared from its holder and the local
                                // reference is dropped.
                                interstitialHolder[0].setInterstitialAd(null);
                                interstitialHolder[0] = null;
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                ServerCache.incrementClickCounter(context, "SharedPrefClickKey");
                                AdsUtils.initAnalytics(context);
                            }
                        });

                        // The destination starts before show(), so the interstitial appears over
                        // the new screen and closing it leaves the user there.
                        intent.setComponent(new ComponentName(context, activity));
                        context.startActivity(intent);
                        Log.d("AdsUtilsLogData", "startActivityWithForceAd: starting activity " + activity.getName());


                        interstitialHolder[0].getInterstitialAd().show();
                        // Shows are counted under their own "SharedPrefAdShowed" key, apart from
                        // the click count that caps ads.
                        ServerCache.incrementClickCounter(context, "SharedPrefAdShowed");
                        logCacheCount("after interstitial ad showed");
                    } else {
                        intent.setComponent(new ComponentName(context, activity));
                        context.startActivity(intent);
                        Log.d("AdsUtilsLogData", "startActivityWithForceAd: starting activity " + activity.getName());
                    }
                } else {

                    intent.setComponent(new ComponentName(context, activity));
                    context.startActivity(intent);

                }

            }
        }
    }



    /**
     * Shows an ad on back press without starting any other screen. The native path gives
     * MyAdActivity an empty destination and no restriction. The interstitial path asks the cache
     * for the unrestricted holder. If the chosen type has no ad ready, or the click limit is
     * reached, nothing is shown.
     */
    public static void showBackPressAd(Context context) {

        if (isPaymentDone()) {
            return;
        } else {
            AdType adType = pickAdType();
            if (adType != null && adType == AdType.NATIVE) {

                if (AdCacheHolder.getInstance().hasAd(AdType.NATIVE)) {
                    // open ad activity
                    Intent intent = new Intent(context, MyAdActivity.class);
                    intent.putExtra("AdScreen", AdPlacement.CACHE);
                    intent.putExtra("SourceActivity", context.getClass().getSimpleName());
                    intent.putExtra("DestinationActivity", "");
                    intent.putExtra("showWithRestriction", false);
                    context.startActivity(intent);
                    Log.d("AdsUtilsLogData", "onBackPressed(): starting ad activity ");
                }
            } else {
                // Same click cap as startActivityWithForceAd: once the stored count reaches
                // AD_CLICK_LIMIT, back presses show no interstitial.
                int clickCounter = ServerCache.getInteger(context, "SharedPrefClickKey");
                if (clickCounter < Constants.AD_CLICK_LIMIT) {

                    final InterstitialAdHolder[] interstitialHolder = {AdCacheHolder.getInstance().getInterstitialHolder(false)};
                    if (interstitialHolder[0] != null && interstitialHolder[0].getInterstitialAd() != null) {
                        interstitialHolder[0].getInterstitialAd().setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClosed() {
                                Log.d("interstitialAdListener", "onAdClosed: ");
                                interstitialHolder[0].setInterstitialAd(null);
                                interstitialHolder[0] = null;
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                ServerCache.incrementClickCounter(context, "SharedPrefClickKey");
                                AdsUtils.initAnalytics(context);
                            }
                        });
                        // No activity is started first here, so the ad covers the calling screen.
                        interstitialHolder[0].getInterstitialAd().show();
                        ServerCache.incrementClickCounter(context, "SharedPrefAdShowed");
                        logCacheCount("after interstitial ad showed");
                    }
                }

            }
        }
    }


    /**
     * Returns false for five screens and true for any other class. Only getSimpleName is compared,
     * so a class in another package with one of those simple names is also treated as excluded.
     */
    public static Boolean isAdAllowedFor(Class activity) {
        String act = activity.getSimpleName();

        if (act.equals(VPN_Connection_Activity.class.getSimpleName()) ||
                act.equals(VPN_Disconnection_Activity.class.getSimpleName()) ||
                act.equals(Terms_Conditions_Screen.class.getSimpleName()) ||
                act.equals(Home_Menu_Navigation_Screen.class.getSimpleName()) ||
                act.equals(Home_Screen.class.getSimpleName())) {
            return false;
        }
        return true;
    }

    /**
     * Walks priority levels from LEVEL_1 down, preferring native over interstitial within each
     * level. For example, with nothing at LEVEL_1 and both a native and an interstitial at
     * LEVEL_2, native wins. An interstitial cached only at LEVEL_3 is never checked, so that case
     * returns null. Null is also returned for paid users and when the cache throws.
     */
    public static AdType pickAdType() {

        if (isPaymentDone()) {
            return null;
        } else {
            try {
                if (AdCacheHolder.getInstance().hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_1))
                    return AdType.NATIVE;
                if (AdCacheHolder.getInstance().hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_1))
                    return AdType.INTERSTITIAL;

                if (AdCacheHolder.getInstance().hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_2))
                    return AdType.NATIVE;
                if (AdCacheHolder.getInstance().hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_2))
                    return AdType.INTERSTITIAL;

                if (AdCacheHolder.getInstance().hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_3))
                    return AdType.NATIVE;
            } catch (Exception e) {

            }
            return null;

        }
    }

    public static boolean isPaymentDone() {
        boolean isAdable = false;
        // Reads through the application context, so callers need no Context of their own. A
        // missing "is_payment_status" key counts as not paid.
        SharedPreferences sharedPreferences = StrongSwanApplication.getContext().getSharedPreferences(
                "DATA", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            isAdable = sharedPreferences.getBoolean("is_payment_status", false);

        }

        if (isAdable) {
            return true;
        }
        return false;
    }


    /**
     * Paid users get 0 here, whatever the cache holds.
     */
    public static int getCacheCount() {
        if (!isPaymentDone()) {
            return AdCacheHolder.getInstance().countAllAds();
        }
        return 0;
    }

    /**
     * Used to parse and return valid ints from the string with <code>COMMA</code> regex
     *
     * @param parseString String to be check
     * @return list of <code>Integers</code>
     */
    public static ArrayList<Integer> parseIntList(String parseString) {


        // Each comma-separated piece must be a plain integer: "3,5,10" gives [3, 5, 10]. split
        // drops a trailing empty piece, so "3,5," gives [3, 5]. A leading or doubled comma, a
        // piece with spaces, or an empty input leaves a piece that Integer.valueOf rejects with
        // NumberFormatException, and a null input throws before the split.
        ArrayList<Integer> values = new ArrayList<>();
        String[] content = parseString.split(",");
        if (content != null && content.length > 0) {
            for (int i = 0; i < content.length; i++) {
                values.add(Integer.valueOf(content[i]));
            }
        }

        return values;

    }

    /**
     * For example, with list ["500", ""], index 0 returns "500" and index 1 returns
     * DEFAULT_UDP_PORTS[1]. Index 2 on that list throws IndexOutOfBoundsException inside the try
     * and lands on DEFAULT_UDP_PORTS[2].
     */
    public static String getUdpPort(int index, ArrayList<String> list) {
        String value = "";

        try {
            // A null or empty entry, an index outside the list, or a null list all fall back to
            // DEFAULT_UDP_PORTS at the same index. That fallback is unguarded, so index must also
            // be a valid index into DEFAULT_UDP_PORTS.
            if (list.get(index) == null) {

                value = Constants.DEFAULT_UDP_PORTS[index];

            } else if (list.get(index).equals("")) {

                value = Constants.DEFAULT_UDP_PORTS[index];

            } else {
                value = list.get(index);
            }
        } catch (Exception e) {
            value = Constants.DEFAULT_UDP_PORTS[index];
        }
        Log.d("d", "Utills_FileLogData->getUpdPort(): " + value + " at " + index);
        return value;
    }


    public static String getTcpPort(int index, ArrayList<String> list) {
        String value = "";


        try {
            // This follows the same fallback rule as getUdpPort, but with DEFAULT_TCP_PORTS.
            // index must be in range for that array, since the catch indexes it directly.
            if (list.get(index) == null) {

                value = Constants.DEFAULT_TCP_PORTS[index];

            } else if (list.get(index).equals("")) {

                value = Constants.DEFAULT_TCP_PORTS[index];

            } else {
                value = list.get(index);
            }
        } catch (Exception e) {
            value = Constants.DEFAULT_TCP_PORTS[index];
        }
        Log.d("d", "Utills_FileLogData->getTcpPort(): " + value + " at " + index);
        return value;
    }

    /**
     * Reports an ad click. It builds and starts a Flurry session on every call and turns Firebase
     * collection on. Then, only if prefs holds an "ip" string, it logs a "user_ad_click_ip" event
     * with that IP and the running clickCount to each service. Exceptions inside the event blocks
     * are swallowed.
     */
    public static void initAnalytics(Context context) {

        // Counted before the null check, so a call with a null context still raises the number
        // sent in later events.
        clickCount += 1;
        if (context == null) {
            return;
        }

        new com.flurry.android.FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true).withContinueSessionMillis(10000L).withLogLevel(Log.VERBOSE).build(context, "YOUR_FLURRY_API_KEY");
        com.flurry.android.FlurryAgent.onStartSession(context);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // registering users IP address
        try {
            if (prefs != null) {
                ipAddress = prefs.getString("ip", null);

                if (ipAddress != null) {
                    analyticsBundle = new Bundle();
                    analyticsBundle.putString("click_add_count", "" + clickCount);
                    analyticsBundle.putString("ad_click_ip", ipAddress);
                    if (analyticsBundle != null) {
                        mFirebaseAnalytics.logEvent("user_ad_click_ip", analyticsBundle);
                    }
                }
            }
        } catch (Exception e) {
            String k = e.getMessage();
        }

        // flurry analytics code
        Map<String, String> logMap;
        // If preparing the Flurry event fails here, the method returns before the Flurry click
        // event is attempted.
        try {
            com.flurry.android.FlurryAgent.setVersionName("1.2.6");
            logMap = new HashMap<>();
        } catch (Exception e) {
            String k = e.getMessage();
            return;
        }


        try {
            if (prefs != null) {
                ipAddress = prefs.getString("ip", null);

                if (ipAddress != null) {
                    logMap.put("ip", ipAddress);
                    logMap.put("click_add_count", "" + clickCount);
                    com.flurry.android.FlurryAgent.logEvent("user_ad_click_ip", logMap);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each id is read by a key equal to its field name.
     */
    public static void loadAdIdsFromConfig() {

        // Overwrites every id with whatever ServerCache returns for its key. It has to run before
        // code reads these ids, including logAdIds, or those readers see the earlier values.
        Constants.ADMOB_AD_HOME_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_HOME_NAV_01_id");
        Constants.ADMOB_AD_HOME_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_HOME_NAV_02_id");
        Constants.ADMOB_AD_HOME_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_HOME_NAV_03_id");
        Constants.ADMOB_AD_CONNECT_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_CONNECT_NAV_01_id");
        Constants.ADMOB_AD_CONNECT_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_CONNECT_NAV_02_id");
        Constants.ADMOB_AD_CONNECT_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_CONNECT_NAV_03_id");
        Constants.ADMOB_AD_REPORT_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_REPORT_NAV_01_id");
        Constants.ADMOB_AD_REPORT_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_REPORT_NAV_02_id");

        Constants.ADMOB_AD_REPORT_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_REPORT_NAV_03_id");
        Constants.ADMOB_AD_START_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_START_NAV_01_id");;
        Constants.ADMOB_AD_START_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_START_NAV_02_id");
        Constants.ADMOB_AD_START_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_START_NAV_03_id");
        Constants.ADMOB_AD_CLOSE_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_CLOSE_NAV_01_id");
        Constants.ADMOB_AD_CLOSE_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_CLOSE_NAV_02_id");
        Constants.ADMOB_AD_CLOSE_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_CLOSE_NAV_03_id");
        Constants.ADMOB_AD_MESSAGE_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_MESSAGE_NAV_01_id");
        Constants.ADMOB_AD_MESSAGE_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_MESSAGE_NAV_02_id");
        Constants.ADMOB_AD_MESSAGE_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_MESSAGE_NAV_03_id");
        Constants.ADMOB_AD_PROXY_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_PROXY_NAV_01_id");
        Constants.ADMOB_AD_PROXY_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_PROXY_NAV_02_id");
        Constants.ADMOB_AD_PROXY_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_PROXY_NAV_03_id");
        Constants.ADMOB_AD_CHANGE_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_CHANGE_NAV_01_id");
        Constants.ADMOB_AD_CHANGE_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_CHANGE_NAV_02_id");
        Constants.ADMOB_AD_CHANGE_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_CHANGE_NAV_03_id");
        Constants.ADMOB_AD_ACCOUNT_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_ACCOUNT_NAV_01_id");
        Constants.ADMOB_AD_ACCOUNT_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_ACCOUNT_NAV_02_id");
        Constants.ADMOB_AD_ACCOUNT_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_ACCOUNT_NAV_03_id");
        Constants.ADMOB_AD_RATE_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_RATE_NAV_01_id");
        Constants.ADMOB_AD_RATE_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_RATE_NAV_02_id");
        Constants.ADMOB_AD_RATE_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_RATE_NAV_03_id");
        Constants.ADMOB_AD_SETTING_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_SETTING_NAV_01_id");
        Constants.ADMOB_AD_SETTING_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_SETTING_NAV_02_id");
        Constants.ADMOB_AD_SETTING_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_SETTING_NAV_03_id");
        Constants.ADMOB_AD_ABOUTUS_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_ABOUTUS_NAV_01_id");
        Constants.ADMOB_AD_ABOUTUS_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_ABOUTUS_NAV_02_id");
        Constants.ADMOB_AD_ABOUTUS_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_ABOUTUS_NAV_03_id");
        Constants.ADMOB_AD_MAP_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_MAP_NAV_01_id");
        Constants.ADMOB_AD_MAP_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_MAP_NAV_02_id");
        Constants.ADMOB_AD_MAP_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_MAP_NAV_03_id");
        Constants.ADMOB_AD_FAQ_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_FAQ_NAV_01_id");
        Constants.ADMOB_AD_FAQ_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_FAQ_NAV_02_id");
        Constants.ADMOB_AD_FAQ_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_FAQ_NAV_03_id");
        Constants.ADMOB_AD_EXTRA_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_NAV_01_id");
        Constants.ADMOB_AD_EXTRA_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_NAV_02_id");
        Constants.ADMOB_AD_EXTRA_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_NAV_03_id");
        Constants.ADMOB_AD_EXTRA_INT_01_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_INT_01_id");
        Constants.ADMOB_AD_EXTRA_INT_02_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_INT_02_id");
        Constants.ADMOB_AD_EXTRA_INT_03_id = ServerCache.getAdsString("ADMOB_AD_EXTRA_INT_03_id");
        Constants.ADMOB_AD_FULLSCREEN_NAV_01_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_NAV_01_id");
        Constants.ADMOB_AD_FULLSCREEN_NAV_02_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_NAV_02_id");
        Constants.ADMOB_AD_FULLSCREEN_NAV_03_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_NAV_03_id");
        Constants.ADMOB_AD_FULLSCREEN_INT_01_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_INT_01_id");
        Constants.ADMOB_AD_FULLSCREEN_INT_02_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_INT_02_id");
        Constants.ADMOB_AD_FULLSCREEN_INT_03_id = ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_INT_03_id");

    }

    /**
     * Logs each top-level key of a server JSON object with its value as a string. A value that
     * getString rejects shows up as a marker, and the loop carries on. Rows print in ArrayMap's
     * hash-based order, not the JSON order.
     */
    public static void logServerAds(JSONObject jsonObject) {

        ArrayMap<String, String> logMap;
        Iterator<?> keys = jsonObject.keys();
        logMap = new ArrayMap<>();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            logMap.put(key, getJsonString(jsonObject, key));
        }
        logMap("AdsServerLogData", logMap);

    }

    private static String getJsonString(JSONObject jsonObject, String key) {
        String value = "";
        try {
            // The lookup is turned into a marker string on any exception, so one bad key cannot
            // abort logServerAds.
            value = jsonObject.getString(key);
        } catch (Exception e) {
            value = "EXCEPTION (Error in Parsing)";
        }
        return value;
    }

    /**
     * Passing nulls makes logConstants print only its table, without the navigation line.
     */
    public static void logAllConfig() {
        logConstants(null, null);
        logAdIds();
    }

    /**
     * "Is_Add_Pulling" is always printed as true, and "Screen_Intervals_Value" repeats
     * MAX_SCREEN_SWITCH_LIMIT. The navigation line with the current cache count is added only when
     * both context and destination are given.
     */
    public static void logConstants(Context context, Class destination) {
        try {
            ArrayMap<String, String> logMap = new ArrayMap<>();
            logMap.put("Constants.Is_Add_Pulling", String.valueOf(true));
            logMap.put("Constants.COUNTER", String.valueOf(Constants.COUNTER));
            logMap.put("Constants.MAX_SCREEN_SWITCH_LIMIT", String.valueOf(Constants.MAX_SCREEN_SWITCH_LIMIT));
            logMap.put("Constants.SCREEN_SWITCH_COUNTER", String.valueOf(Constants.SCREEN_SWITCH_COUNTER));
            logMap.put("Constants.AD_CLICK_LIMIT", String.valueOf(Constants.AD_CLICK_LIMIT));
            logMap.put("Constants.IS_AD_CLICK_ENABLE", String.valueOf(Constants.IS_AD_CLICK_ENABLE));
            logMap.put("Constants.adCircleSize", String.valueOf(Constants.adCircleSize));
            logMap.put("Screen_Intervals_Value", String.valueOf(Constants.MAX_SCREEN_SWITCH_LIMIT));
            logMap("AdsConstantsLogData", logMap);

            if (context != null && destination != null)
                Log.d("AdsServerLogData", "printValues: " + "Navigation: navigating from  " + context.getClass().getSimpleName() + "  to  " + destination.getName()
                        + "\nand cache ad count = " + AdsUtils.getCacheCount());
        } catch (Exception e) {
            Log.e("AdsServerLogData", "printValues: " + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Prints every id group that loadAdIdsFromConfig sets except the EXTRA ones. The third id of
     * each group gets a trailing newline, which leaves a blank line after it in the table. A null
     * 01 or 02 id makes maxLength throw, and logMap then logs its error text instead of the table.
     */
    public static void logAdIds() {
        ArrayMap<String, String> nameValueMap = new ArrayMap<>();

        nameValueMap.put("Constants.ADMOB_AD_CONNECT_NAV_01_id", Constants.ADMOB_AD_CONNECT_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_CONNECT_NAV_02_id", Constants.ADMOB_AD_CONNECT_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_CONNECT_NAV_03_id", Constants.ADMOB_AD_CONNECT_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_REPORT_NAV_01_id", Constants.ADMOB_AD_REPORT_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_REPORT_NAV_02_id", Constants.ADMOB_AD_REPORT_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_REPORT_NAV_03_id", Constants.ADMOB_AD_REPORT_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_START_NAV_01_id", Constants.ADMOB_AD_START_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_START_NAV_02_id", Constants.ADMOB_AD_START_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_START_NAV_03_id", Constants.ADMOB_AD_START_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_CLOSE_NAV_01_id", Constants.ADMOB_AD_CLOSE_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_CLOSE_NAV_02_id", Constants.ADMOB_AD_CLOSE_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_CLOSE_NAV_03_id", Constants.ADMOB_AD_CLOSE_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_HOME_NAV_01_id", Constants.ADMOB_AD_HOME_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_HOME_NAV_02_id", Constants.ADMOB_AD_HOME_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_HOME_NAV_03_id", Constants.ADMOB_AD_HOME_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_PROXY_NAV_01_id", Constants.ADMOB_AD_PROXY_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_PROXY_NAV_02_id", Constants.ADMOB_AD_PROXY_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_PROXY_NAV_03_id", Constants.ADMOB_AD_PROXY_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_CHANGE_NAV_01_id", Constants.ADMOB_AD_CHANGE_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_CHANGE_NAV_02_id", Constants.ADMOB_AD_CHANGE_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_CHANGE_NAV_03_id", Constants.ADMOB_AD_CHANGE_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_ACCOUNT_NAV_01_id", Constants.ADMOB_AD_ACCOUNT_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_ACCOUNT_NAV_02_id", Constants.ADMOB_AD_ACCOUNT_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_ACCOUNT_NAV_03_id", Constants.ADMOB_AD_ACCOUNT_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_RATE_NAV_01_id", Constants.ADMOB_AD_RATE_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_RATE_NAV_02_id", Constants.ADMOB_AD_RATE_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_RATE_NAV_03_id", Constants.ADMOB_AD_RATE_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_SETTING_NAV_01_id", Constants.ADMOB_AD_SETTING_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_SETTING_NAV_02_id", Constants.ADMOB_AD_SETTING_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_SETTING_NAV_03_id", Constants.ADMOB_AD_SETTING_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_ABOUTUS_NAV_01_id", Constants.ADMOB_AD_ABOUTUS_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_ABOUTUS_NAV_02_id", Constants.ADMOB_AD_ABOUTUS_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_ABOUTUS_NAV_03_id", Constants.ADMOB_AD_ABOUTUS_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_MAP_NAV_01_id", Constants.ADMOB_AD_MAP_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_MAP_NAV_02_id", Constants.ADMOB_AD_MAP_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_MAP_NAV_03_id", Constants.ADMOB_AD_MAP_NAV_03_id + "\n");
        nameValueMap.put("Constants.ADMOB_AD_FAQ_NAV_01_id", Constants.ADMOB_AD_FAQ_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_FAQ_NAV_02_id", Constants.ADMOB_AD_FAQ_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_FAQ_NAV_03_id", Constants.ADMOB_AD_FAQ_NAV_03_id + "\n");

        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_NAV_01_id", Constants.ADMOB_AD_FULLSCREEN_NAV_01_id);
        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_NAV_02_id", Constants.ADMOB_AD_FULLSCREEN_NAV_02_id);
        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_NAV_03_id", Constants.ADMOB_AD_FULLSCREEN_NAV_03_id + "\n");


        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_INT_01_id", Constants.ADMOB_AD_FULLSCREEN_INT_01_id);
        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_INT_02_id", Constants.ADMOB_AD_FULLSCREEN_INT_02_id);
        nameValueMap.put("Constants.ADMOB_AD_FULLSCREEN_INT_03_id", Constants.ADMOB_AD_FULLSCREEN_INT_03_id + "\n");
        logMap("AdsConstantsLogData", nameValueMap);
    }

    /**
     * Formats the map as an indented two-column table under the given tag, with both columns
     * padded to the longest key or value. With keys "a" and "bbb" and value "xy", the width is 3,
     * so the "a" row becomes ten spaces, "a  ", "   =   " and "xy ". A null map logs nothing.
     */
    public static void logMap(String tag, ArrayMap<String, String> nameValueMap) {

        /** <b>Used for Printing values at Console</b>
         *
         * In this function many scenario parse values at runtime then log it.
         *
         * **/
        if (nameValueMap == null) {
            return;
        }
        try {
            String keyword = "values";
            String messageContent = String.format("%s,%n", keyword);
            String columnWidth = "" + maxLength(nameValueMap.keySet().toArray(new String[nameValueMap.keySet().size()]), nameValueMap.values().toArray(new String[nameValueMap.values().size()]));
            for (int i = 0; i < nameValueMap.keySet().size(); i++) {
                messageContent = messageContent + String.format("%10s%-" + columnWidth + "s   =   %-" + columnWidth + "s%n", "", nameValueMap.keyAt(i), nameValueMap.valueAt(i));
            }
            // Tags longer than 23 characters are cut to their first 22, keeping within the Android
            // log tag length limit.
            if (tag.length() > 23) tag = tag.substring(0, 22);
            Log.d(tag, messageContent);
        } catch (Exception e) {
            Log.e("d", "Utills_FileLogData->print(): " + "ERROR" + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Used tp calculate max length for the arrays
     *
     * @return integer that is longest length of array
     */
    private static int maxLength(String[] keys, String[] pairs) {
        // Returns the length of the longest string across both arrays, or 0 when both are empty or
        // null. A null element throws, and logMap catches that.
        int length = 0;
        if (keys != null)
            for (String s : keys)
                if (s.length() > length)
                    length = s.length();
        if (pairs != null)
            for (String p : pairs)
                if (p.length() > length)
                    length = p.length();
        return length;
    }

    public static void logCacheCount(String tag) {
        // The total comes from getCacheCount, which is 0 for paid users, while the native and
        // interstitial counts read the cache directly. For a paid user, the three numbers
        // therefore need not add up.
        Log.d("AdsCacheCountLogData", String.format("Native count = %d , Interstitial count = %d , Total = %d : %s",
                AdCacheHolder.getInstance().countAds(AdType.NATIVE),
                AdCacheHolder.getInstance().countAds(AdType.INTERSTITIAL),
                getCacheCount(),
                tag));
    }

}
