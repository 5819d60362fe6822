package com.velvotor.matrixvpn.Ads_Module;

/**
 * The two kinds of full-screen ad AdCache keeps, each in its own list.
 */
public enum AdType {
    NATIVE,
    INTERSTITIAL
}
