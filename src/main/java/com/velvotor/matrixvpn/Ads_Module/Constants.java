/*
 * Shared, mutable static state for the ad code: click and screen-switch counters with their
 * limits, default VPN ports, and ad unit id strings grouped three levels per screen. No field here
 * is final, so any class can change a value at runtime and every other reader sees the change at
 * once. Each id starts out null and stays null until some code assigns it.
 */
package com.velvotor.matrixvpn.Ads_Module;

/**
 * Ad counters and limits used by AdsUtils, and the ad unit ids the server sends in its ad units.
 * AdsUtils.loadAdIdsFromConfig() copies the ids from "ADSDATA"; each on-screen placement reads its
 * three levels from here (AdPlacement.getAdIds()).
 */
public class Constants {
    /**
     * These are only starting values: being static and non-final, they keep whatever a caller last
     * wrote for as long as the process lives, and return to these values when it starts again.
     */
    public static int SCREEN_SWITCH_COUNTER = 0;
    public static int MAX_SCREEN_SWITCH_LIMIT = 3;
    public static int COUNTER = 0;
    public static int AD_CLICK_LIMIT = 3;
    public static boolean IS_AD_CLICK_ENABLE = true;
    public static int adCircleSize = 0;

    /**
     * Each is a one-element array holding a port number as a string, 1194 for UDP and 443 for TCP;
     * the array object is shared, so writing one of its elements changes it for every reader.
     */
    public static String[] DEFAULT_UDP_PORTS = {"1194"};
    public static String[] DEFAULT_TCP_PORTS = {"443"};

    /**
     * Java leaves these null until they are assigned, so AdPlacement.getAdIds() returns an array
     * of nulls for a placement whose ids are not yet set; ONSCREEN_HOME reads these three.
     */
    public static String ADMOB_AD_HOME_NAV_01_id;
    public static String ADMOB_AD_HOME_NAV_02_id;
    public static String ADMOB_AD_HOME_NAV_03_id;
    /**
     * ONSCREEN_DISCONNECTION takes its three levels from these connect ids.
     */
    public static String ADMOB_AD_CONNECT_NAV_01_id;
    public static String ADMOB_AD_CONNECT_NAV_02_id;
    public static String ADMOB_AD_CONNECT_NAV_03_id;
    public static String ADMOB_AD_REPORT_NAV_01_id;
    public static String ADMOB_AD_REPORT_NAV_02_id;
    public static String ADMOB_AD_REPORT_NAV_03_id;
    public static String ADMOB_AD_START_NAV_01_id;
    public static String ADMOB_AD_START_NAV_02_id;
    public static String ADMOB_AD_START_NAV_03_id;
    public static String ADMOB_AD_CLOSE_NAV_01_id;
    public static String ADMOB_AD_CLOSE_NAV_02_id;
    public static String ADMOB_AD_CLOSE_NAV_03_id;
    public static String ADMOB_AD_MESSAGE_NAV_01_id;
    public static String ADMOB_AD_MESSAGE_NAV_02_id;
    public static String ADMOB_AD_MESSAGE_NAV_03_id;
    public static String ADMOB_AD_PROXY_NAV_01_id;
    public static String ADMOB_AD_PROXY_NAV_02_id;
    public static String ADMOB_AD_PROXY_NAV_03_id;
    public static String ADMOB_AD_CHANGE_NAV_01_id;
    public static String ADMOB_AD_CHANGE_NAV_02_id;
    public static String ADMOB_AD_CHANGE_NAV_03_id;
    public static String ADMOB_AD_ACCOUNT_NAV_01_id;
    public static String ADMOB_AD_ACCOUNT_NAV_02_id;
    public static String ADMOB_AD_ACCOUNT_NAV_03_id;
    public static String ADMOB_AD_RATE_NAV_01_id;
    public static String ADMOB_AD_RATE_NAV_02_id;
    public static String ADMOB_AD_RATE_NAV_03_id;
    /**
     * ONSCREEN_SETTINGS takes its three levels from these ids.
     */
    public static String ADMOB_AD_SETTING_NAV_01_id;
    public static String ADMOB_AD_SETTING_NAV_02_id;
    public static String ADMOB_AD_SETTING_NAV_03_id;
    public static String ADMOB_AD_ABOUTUS_NAV_01_id;
    public static String ADMOB_AD_ABOUTUS_NAV_02_id;
    public static String ADMOB_AD_ABOUTUS_NAV_03_id;
    /**
     * ONSCREEN_LOCATION takes its three levels from these map ids.
     */
    public static String ADMOB_AD_MAP_NAV_01_id;
    public static String ADMOB_AD_MAP_NAV_02_id;
    public static String ADMOB_AD_MAP_NAV_03_id;
    public static String ADMOB_AD_FAQ_NAV_01_id;
    public static String ADMOB_AD_FAQ_NAV_02_id;
    public static String ADMOB_AD_FAQ_NAV_03_id;
    public static String ADMOB_AD_EXTRA_NAV_01_id;
    public static String ADMOB_AD_EXTRA_NAV_02_id;
    public static String ADMOB_AD_EXTRA_NAV_03_id;
    public static String ADMOB_AD_EXTRA_INT_01_id;
    public static String ADMOB_AD_EXTRA_INT_02_id;
    public static String ADMOB_AD_EXTRA_INT_03_id;
    /**
     * CACHE falls into the default branch of AdPlacement.getAdIds(), so it takes these three
     * fullscreen native ids.
     */
    public static String ADMOB_AD_FULLSCREEN_NAV_01_id;
    public static String ADMOB_AD_FULLSCREEN_NAV_02_id;
    public static String ADMOB_AD_FULLSCREEN_NAV_03_id;
    public static String ADMOB_AD_FULLSCREEN_INT_01_id;
    public static String ADMOB_AD_FULLSCREEN_INT_02_id;
    public static String ADMOB_AD_FULLSCREEN_INT_03_id;
}
