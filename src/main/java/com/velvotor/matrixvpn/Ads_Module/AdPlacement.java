package com.velvotor.matrixvpn.Ads_Module;

/**
 * Where a native ad is shown: CACHE is the full-screen ad from AdCache, the others are the
 * on-screen ads that OnScreenAdCache keeps for each screen.
 */
public enum AdPlacement {
    CACHE,
    ONSCREEN_HOME,
    ONSCREEN_DISCONNECTION,
    ONSCREEN_LOCATION,
    ONSCREEN_SETTINGS;

    /**
     * The level 1 to 3 ad unit ids of this placement, as the server sent them (see Constants).
     * A new array on each call, so the caller may write into it.
     */
    public String[] getAdIds() {
        switch (this) {
            case ONSCREEN_HOME:
                return new String[]{Constants.ADMOB_AD_HOME_NAV_01_id, Constants.ADMOB_AD_HOME_NAV_02_id, Constants.ADMOB_AD_HOME_NAV_03_id};
            case ONSCREEN_DISCONNECTION:
                return new String[]{Constants.ADMOB_AD_CONNECT_NAV_01_id, Constants.ADMOB_AD_CONNECT_NAV_02_id, Constants.ADMOB_AD_CONNECT_NAV_03_id};
            case ONSCREEN_LOCATION:
                return new String[]{Constants.ADMOB_AD_MAP_NAV_01_id, Constants.ADMOB_AD_MAP_NAV_02_id, Constants.ADMOB_AD_MAP_NAV_03_id};
            case ONSCREEN_SETTINGS:
                return new String[]{Constants.ADMOB_AD_SETTING_NAV_01_id, Constants.ADMOB_AD_SETTING_NAV_02_id, Constants.ADMOB_AD_SETTING_NAV_03_id};
            default:
                return new String[]{Constants.ADMOB_AD_FULLSCREEN_NAV_01_id, Constants.ADMOB_AD_FULLSCREEN_NAV_02_id, Constants.ADMOB_AD_FULLSCREEN_NAV_03_id};
        }
    }
}
