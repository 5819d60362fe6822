/*
 * Holds one public, mutable, static base URL string, which AdConfig.host computes once from a
 * fixed address when the class is loaded.
 */
package com.velvotor.matrixvpn.Location_Feature;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;

public class LocationApi {

    public static String baseUrl = AdConfig.host("http://ip-api.com/json/");
}
