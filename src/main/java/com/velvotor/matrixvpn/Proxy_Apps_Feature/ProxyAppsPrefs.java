/*
 * Reads and writes single values in the default SharedPreferences, and turns comma-separated
 * package strings into sets. The screen restores its ticked packages by reading one CSV string
 * with getStringPref and rebuilding the set with parsePackageSet. When the context is null, the
 * getters return the caller's default and the setters do nothing. Writes use apply, so they reach
 * memory at once and disk later.
 */
package com.velvotor.matrixvpn.Proxy_Apps_Feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

public class ProxyAppsPrefs {

    /**
     * Splits on commas with no trimming, so "a, b" gives "a" and " b". The returned set always
     * contains the empty string as well, so "a,b" yields {"a","b",""}. A null argument throws
     * NullPointerException.
     */
    public static HashSet<String> parsePackageSet(String packageNamesCsv) {
        HashSet<String> packageNames = new HashSet<String>(Arrays.asList(packageNamesCsv.split(",")));
        packageNames.add("");
        return packageNames;
    }
    /**
     * Splits the input the same way as parsePackageSet, then adds a fixed list of package names.
     * getEligibleApps in the screen excludes the same list from the app list, but it keeps its own
     * separate copy.
     */
    public static HashSet<String> parseBlockedPackages(String packageNamesCsv) {
        HashSet<String> packageNames = new HashSet<String>(Arrays.asList(packageNamesCsv.split(",")));
        packageNames.add("com.google.android.gm");
        packageNames.add("com.microsoft.office.outlook");
        packageNames.add("com.yahoo.mobile.client.android.mail");
        packageNames.add("com.samsung.android.email.provider");
        packageNames.add("com.my.mail");
        packageNames.add("com.tencent.androidqqmail");
        packageNames.add("com.netease.mail");
        packageNames.add("com.netease.mobimail");
        packageNames.add("com.corp21cn.mail189");
        packageNames.add("com.alibaba.cloudmail");
        packageNames.add("com.asiainfo.android");
        packageNames.add("com.sina.mail.free");
        packageNames.add("com.sohu.mail.client.cordova");
        packageNames.add("com.dv.adm");
        packageNames.add("com.ap.transmission.btc");
        packageNames.add("com.halle.torrentdownloader");
        packageNames.add("com.bittorrent.client");
        packageNames.add("com.better.app.torrent");
        packageNames.add("co.we.torrent");
        packageNames.add("com.vuze.torrent.downloader");
        packageNames.add("cn.sddman.downloadllsts");
        packageNames.add("cn.babayu.hotvideoe");
        packageNames.add("com.bt.star");
        packageNames.add("com.checketry.downloadmanager");
        packageNames.add("com.frostwire.android");
        packageNames.add("org.proninyaroslav.libretorrent");
        packageNames.add("intelligems.torrdroid");
        packageNames.add("org.transdroid.lite");
        packageNames.add("hu.tagsoft.ttorrent.lite");
        return packageNames;
    }

    /**
     * A read made right after this call already sees the new value, because apply updates the
     * in-memory map before the disk write finishes.
     */
    public static void setStringPref(String key, String value, Context context) {
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPrefs != null) {
                SharedPreferences.Editor spe = sharedPrefs.edit();
                spe.putString(key, value);
                spe.apply();
            }
        }
    }

    public static void setBooleanPref(String key, boolean bool, Context context) {
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPrefs != null) {
                SharedPreferences.Editor spe = sharedPrefs.edit();
                spe.putBoolean(key, bool);
                spe.apply();
            }
        }
    }

    /**
     * Returns defaultValue when the context is null or the key is absent. If the key holds a value
     * of another type, getString throws ClassCastException.
     */
    public static String getStringPref(String key, String defaultValue, Context context) {
        String value = defaultValue;


        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPrefs != null) {
                value = sharedPrefs.getString(key, defaultValue);
            }
        }

        return value;
    }

    /**
     * Follows the same rules as getStringPref. restoreSelection relies on it with a default of
     * true.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue, Context context) {
        boolean value = defaultValue;

        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPrefs != null) {
                value = sharedPrefs.getBoolean(key, defaultValue);
            }
        }

        return value;
    }
}
