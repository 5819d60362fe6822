/*
 * Static helpers that keep server data and ad counters in SharedPreferences. Server records are
 * Gson JSON stored in Splash_Screen.sharedPrefs; until that field is set, saves are skipped and
 * loads return null or fall back. Ad values live in a separate "ADSDATA" file, reached through a
 * passed Context or StrongSwanApplication's context. Cached server lists fall back to the
 * in-memory lists on Latency_Calculation_Service when the stored string is missing or empty.
 */
package com.velvotor.servers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.matrixvpn.models.Premium_Model_From_Api;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.matrixvpn.models.Response_Model_From_Api;
import com.velvotor.matrixvpn.models.Response_Pojo;

import java.util.ArrayList;

import org.matrixvpn.strongswan.logic.StrongSwanApplication;

public class ServerCache {
    /**
     * Shared by both load methods; while Splash_Screen.sharedPrefs is null it is not refreshed, so
     * a load parses whatever string either method read last, possibly under another key.
     */
    public static String lastValue;
    /**
     * Key read by getBestServer; bestPremiumServerKey below plays the same role for premium
     * servers.
     */
    public static String bestServerKey = "metrix_vpn_bestServer_after_calculation";
    public static String bestPremiumServerKey = "metrix_vpn_bestServer_after_calculation_premium";


    /**
     * Remove and put go through one editor, so the key ends holding valueToStore; apply writes
     * asynchronously.
     */
    public static void saveString(String key, String valueToStore) {
        if(Splash_Screen.sharedPrefs != null ){
            SharedPreferences.Editor editor = Splash_Screen.sharedPrefs.edit();
            editor.remove(key);
            editor.putString(key, valueToStore);
            editor.apply();
        }
    }

    /**
     * Stores obj as a string serialised with Gson, so loadResponse and loadPremiumServers can parse
     * it back; nothing is written while Splash_Screen.sharedPrefs is null.
     */
    public static void saveObject(String key, Object obj) {
        if(Splash_Screen.sharedPrefs != null ){
            SharedPreferences.Editor editor = Splash_Screen.sharedPrefs.edit();
            Gson gson = new Gson();
            editor.putString(key, gson.toJson(obj));
            editor.apply();
        }
    }

    /**
     * Null when no string is stored, when it is empty (logged as "no data in cache"), or when Gson
     * rejects it (message logged); otherwise a Response_Pojo.
     */
    public static Object loadResponse(String key) {
        Gson gson = new Gson();
        if (Splash_Screen.sharedPrefs != null) {
            lastValue = Splash_Screen.sharedPrefs.getString(key, null);
        }
        if(lastValue != null) {
            if (!lastValue.isEmpty()) {
                try {
                    return gson.fromJson(lastValue, Response_Pojo.class);
                }catch (JsonSyntaxException | IllegalStateException e){
                    Splash_Screen.logException(e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            }else {
                Splash_Screen.logException("no data in cache");
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Same flow as loadResponse, but parses into Premium_Servers.
     */
    public static Object loadPremiumServers(String key) {
        Gson gson = new Gson();
        if (Splash_Screen.sharedPrefs != null) {
            lastValue = Splash_Screen.sharedPrefs.getString(key, null);
        }
        if(lastValue != null) {
            if (!lastValue.isEmpty()) {
                try {
                    return gson.fromJson(lastValue, Premium_Servers.class);
                }catch (JsonSyntaxException | IllegalStateException e){
                    Splash_Screen.logException(e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            }else {
                Splash_Screen.logException("no data in cache");
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Returns the cached record only when it parsed and has a server_ip; a record with a null ip
     * is logged as "null_best_Server" and null is returned.
     */
    public static Response_Pojo getBestServer(){
        Response_Pojo bestServerResponse = (Response_Pojo) loadResponse(bestServerKey);
        if(bestServerResponse != null){
            if(bestServerResponse.getServer_ip()!=null){
                return bestServerResponse;
            }else{
                Splash_Screen.logException("null_best_Server");
            }
        }
        return null;
    }

    /**
     * Premium counterpart of getBestServer, logging "null_best_Server_premium" when the ip is
     * missing.
     */
    public static Premium_Servers getBestPremiumServer(){
        Premium_Servers bestServerResponse = (Premium_Servers) loadPremiumServers(bestPremiumServerKey);
        if(bestServerResponse != null){
            if(bestServerResponse.getServer_ip()!=null){
                return bestServerResponse;
            }else{
                Splash_Screen.logException("null_best_Server_premium");
            }
        }
        return null;
    }

//region SplashScreenAdsWork
private static final String PREFS_NAME = "ADSDATA";
    /**
     * Stores count under key in "ADSDATA" and logs the pair.
     */
    public static void saveInteger(Context context ,String key, int count) {
        if(!(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)==null)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(key, count);
            editor.apply();
            Log.d("d", "SharedPrefrenceLogData--->saveInteger: " + key + ":::" + count);
        }

    }
    /**
     * Missing keys read as 0; the key null check only guards the log line.
     */
    public static int getInteger(Context context ,String key) {
        if (!(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)==null)&&!(key==null)){
            Log.d("d", "SharedPrefrenceLogData--->getInteger: "+key+":::"+context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0));

        }

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }
    /**
     * Read, add one, write back: a stored 4 becomes 5, and a missing key starts at 0 and becomes
     * 1.
     */
    public static void incrementClickCounter(Context context ,String key) {
        SharedPreferences currentPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int count = currentPrefs.getInt(key, 0);
        count++;
        SharedPreferences.Editor editor = currentPrefs.edit();
        editor.putInt(key, count);
        editor.apply();
        Log.d("d", "SharedPrefrenceLogData--->increaseClickCounter: after "+key+":::"+count);


    }
    /**
     * Long values share the "ADSDATA" file; getLong below returns 0 for a missing name.
     */
    public static void saveLong(Context context ,String name, long count) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(name, count);
        editor.apply();

    }
    public static long getLong(Context context ,String name) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(name, 0);
    }
    /**
     * Writes to "ADSDATA" through the application context, yet only once Splash_Screen.sharedPrefs
     * is set, even though that object is not used here.
     */
    public static void saveAdsString(String key, String value) {
        if(Splash_Screen.sharedPrefs != null ){
            Context context = StrongSwanApplication.getContext();
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
    /**
     * A missing key returns an empty string rather than null.
     */
    public static String getAdsString(String key) {
        Context context = StrongSwanApplication.getContext();
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

//endregion

    // region get AllVpnServers
    public static ArrayList<Response_Pojo> getCachedServers(){
            try {
                Gson gson = new Gson();
                // Without Splash_Screen.sharedPrefs the method skips everything and returns null,
                // with no fallback to memory.
                if (Splash_Screen.sharedPrefs != null) {
                    String stringServers = Splash_Screen.sharedPrefs.getString("My_Cache_List", null);
                    if (stringServers != null) {
                    // True for any non-empty string; the parsed Response_Model_From_Api is
                    // returned directly, which the return type requires to be an ArrayList of
                    // Response_Pojo.
                    if(!stringServers.isEmpty() || !stringServers.equals("")) {
                        return gson.fromJson(stringServers, Response_Model_From_Api.class);
                    }else {
                        // An empty stored string falls back to Latency_Calculation_Service.servers
                        // when it holds entries; otherwise null is returned.
                        if (!(Latency_Calculation_Service.servers==null) && !Latency_Calculation_Service.servers.isEmpty()) {
                            return Latency_Calculation_Service.servers;
                        }
                    }
                } else {

                    if (!(Latency_Calculation_Service.servers==null) && !Latency_Calculation_Service.servers.isEmpty()) {
                        return Latency_Calculation_Service.servers;
                    }
                }
                }
    } catch (Exception ex) {
        // Any failure, including malformed JSON, is logged and ends in null.
        Splash_Screen.logException("Error in getting all servers from Cache");
        ex.printStackTrace();
    }
        return null;
}
    /**
     * Premium counterpart of getCachedServers, reading "My_Cache_List_Premium" and falling back to
     * Latency_Calculation_Service.premiumServers.
     */
    public static ArrayList<Premium_Servers> getCachedPremiumServers(){
        try {
            Gson gson = new Gson();
            if (Splash_Screen.sharedPrefs != null) {
                String stringServers = Splash_Screen.sharedPrefs.getString("My_Cache_List_Premium", null);
                if (stringServers != null) {
                    if(!stringServers.isEmpty() || !stringServers.equals("")) {
                        // Parsed as Premium_Model_From_Api, which the return type requires to be
                        // an ArrayList of Premium_Servers.
                        return gson.fromJson(stringServers, Premium_Model_From_Api.class);
                    }else {
                        if (!(Latency_Calculation_Service.premiumServers==null) && !Latency_Calculation_Service.premiumServers.isEmpty()) {
                            return Latency_Calculation_Service.premiumServers;
                        }
                    }
                } else {

                    if (!(Latency_Calculation_Service.premiumServers==null) && !Latency_Calculation_Service.premiumServers.isEmpty()) {
                        return Latency_Calculation_Service.premiumServers;
                    }
                }
            }
        } catch (Exception ex) {
            Splash_Screen.logException("Error in getting all servers from Cache");
            ex.printStackTrace();
        }
        return null;
    }

}
// endregion
