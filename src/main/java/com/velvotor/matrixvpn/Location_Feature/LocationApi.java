package com.velvotor.matrixvpn.Location_Feature;

public class LocationApi {

    /**
     * Base URL for the ip-api JSON lookup. It is static and not final, so any code can reassign
     * it.
     */
    public static String baseUrl = "http://ip-api.com/json/";
}
