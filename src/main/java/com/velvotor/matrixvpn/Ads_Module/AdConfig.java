package com.velvotor.matrixvpn.Ads_Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App-wide settings: the API addresses, the server-list key, and the ad settings and counters.
 * Latency_Calculation_Service overwrites the ad settings from the server's config.
 */
public class AdConfig {

    // The one setting for outside hosts: system property "matrixvpn.hosts" (the replacement server in stubs/, e.g. http://127.0.0.1:8089).
    // Set, every outside address becomes <hosts>/<host>/<path>; unset, the code's own addresses stand.
    public static String host(String url) {
        String hosts = System.getProperty("matrixvpn.hosts");
        return hosts == null ? url : hosts + "/" + url.replaceFirst("^https?://", "");
    }

    // Read once, when this class is first used: set "matrixvpn.hosts" before that.
    public static String nodesUrl = host("https://www.vendor-api.example/nodes");
    public static String nodesFallbackUrl = host("https://api.nodes-backup.example/nodes");
    public static String serverCacheUrl = host("https://www.vendor-api.example/cache/");

    // AES key of the server list (16 characters).
    public static String keyToEncrypt = "0123456789abcdef";

    // Hours after which the daily ad counters are reset.
    public static final long DAY_CHANGE_CONDITION = 24;

    public static boolean radioValue;
    public static int counterValue;
    public static int counter;
    public static int clickCounter;
    public static int clickCount;
    public static int selectionCount;

    public static int intervals;
    public static int intervalsFallback;
    public static int adunitCheckpoint;
    public static int adsFormat;
    public static int clickLimit;
    public static int circleSize;
    public static int clickTimeout;
    public static ArrayList<Integer> fullNav = new ArrayList<>();
    public static ArrayList<Integer> fullInt = new ArrayList<>();
    public static boolean clickEnabled;

    public static int cacheLimit = 6;
    public static int skipButtonSize;
    public static int useCustomMargins;

    public static String nativeLevel1Id = "native-level-1";
    public static String nativeLevel2Id = "native-level-2";
    public static String nativeLevel3Id = "native-level-3";
    public static String interstitialLevel1Id = "interstitial-level-1";
    public static String interstitialLevel2Id = "interstitial-level-2";
    public static String interstitialLevel3Id = "interstitial-level-3";

    // Priorities of the ad levels that are loaded, and that may be loaded on demand.
    public static List<Integer> nativeLevels = Arrays.asList(1, 2, 3);
    public static List<Integer> interstitialLevels = Arrays.asList(1, 2, 3);
    public static List<Integer> nativeLevelsOnDemand = Arrays.asList(1, 2, 3);
    public static List<Integer> interstitialLevelsOnDemand = Arrays.asList(1, 2, 3);
}
