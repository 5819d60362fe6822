package com.velvotor.matrixvpn.Ads_Module;

/**
 * State of a cached ad. Only a LOADED holder can be shown.
 */
public enum AdState {
    LOADED
}
