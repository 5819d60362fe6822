// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): the app-wide ad sound
// settings.
package com.google.android.gms.ads;

import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAdsStandIn";
    static boolean appMuted;
    static float appVolume = 1f;

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
        Log.d(TAG, "app muted: " + muted);
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
        Log.d(TAG, "app volume: " + volume);
    }
}
