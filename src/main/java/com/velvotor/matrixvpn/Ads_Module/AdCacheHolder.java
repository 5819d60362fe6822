/*
 * Lazily creates one AdCache with the application context on the first call and returns it
 * afterwards.
 */
package com.velvotor.matrixvpn.Ads_Module;

import org.matrixvpn.strongswan.logic.StrongSwanApplication;

public class AdCacheHolder {
    private static AdCache instance;

    public static AdCache getInstance() {
        if(instance == null)
            instance = new AdCache(StrongSwanApplication.getContext());
        return instance;
    }
}
