/*
 * Fetches, decrypts and ranks VPN server lists, then publishes the best free and premium servers
 * to the rest of the app. A start first records the scenario and runs initServices, which sets up
 * Firebase and Flurry logging and loads the AES key. For scenario 1 it then resolves the public IP
 * through a chain of lookup services, resolves country and city, and requests nodes from a primary
 * host, a fallback host and a cache URL in turn. For any other scenario it posts straight to the
 * fallback URL. Each response is base64 text holding an IV, a truncated HMAC and an AES-CBC,
 * gzip-compressed JSON payload; parsing fills static lists and saves settings to the DATA
 * preferences. Every server is then pinged on a thread pool, and the best one is chosen and cached
 * before a local broadcast is sent and the service stops itself.
 */
package com.velvotor.matrixvpn.Splash_Feature;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.velvotor.matrixvpn.Ads_Module.AdCacheHolder;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.VolleySingleton;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;
import com.velvotor.util.LatencyMeter;
import com.velvotor.util.TimeUtils;

import de.blinkt.openvpn.core.OpenVPNService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matrixvpn.strongswan.logic.TrustedCertificateManager;
import org.matrixvpn.strongswan.logic.VpnStateService;

/**
 * Runs as a JobIntentService: startNodeService enqueues work, onStartCommand or onHandleWork
 * records the scenario and calls initServices, and every later step runs from Volley callbacks and
 * RxJava observers. Much of the working state sits in fields, many of them public static, so the
 * server lists, scenario and counters outlive a single service instance. stateChanged is the only
 * member the listener interface requires.
 */
public class Latency_Calculation_Service extends JobIntentService implements VpnStateService.VpnStateListener {


    /**
     * Both bundles are rebuilt by each logging step just before they are sent, so they hold only
     * the most recent event and carry nothing from one request to the next.
     */
    Bundle requestBundle, finalBundle;
    /**
     * Scratch result written by findBestServerIndex and findBestPremiumServerIndex. Each resets it
     * to -1 on entry, so its value is only meaningful right after one of those calls.
     */
    int bestIndex = 0;
    /**
     * Lowest-latency free server seen so far. measureLatency writes it from pool threads under a
     * lock, and chooseBestServer may replace it before it is cached and broadcast.
     */
    Response_Pojo bestServer;
    /**
     * Incremented once on each initServices run. Because it is static it counts across service
     * instances in the same process, and it appears only in logs and analytics values.
     */
    public static int retryCounter = 0;
    String protocol;
    SharedPreferences prefs;
    String city;
    /**
     * Free server list shared by parsing, pinging, caching and the broadcast. initServices creates
     * it; decryptServerList empties and refills it, and decryptNodesResponse appends to it.
     */
    public static ArrayList<Response_Pojo> servers;
    Handler handler = new Handler();
    FirebaseAnalytics analytics;
    String encryptedKey;
    /**
     * Counts requestNodes calls for the process. It is appended to app_status and message values,
     * so each attempt shows as a distinct string, for example success _ 2.
     */
    public static int apiAttempt = 0;
    /**
     * Key text whose UTF-8 bytes serve as both the AES key and the HMAC key in all three decrypt
     * methods. It is loaded from preferences, or derived once and saved, in initServices.
     */
    public String decryptedKey = "";
    /**
     * Assigned by each decrypt method just before macMatches reads it. macMatches therefore only
     * works after a decrypt step has run in the same call.
     */
    SecretKeySpec secretKey;
    String decryptedText;
    public String premiumStatusValue;
    Premium_Servers bestPremiumServer;
    protected OpenVPNService vpnService;
    ServiceConnection serviceConnection;
    /**
     * Starting ceiling for the latency search. A server replaces the current best only when its
     * measurement is strictly lower, so a server measuring 10000 or more never becomes best this
     * way.
     */
    float bestLatency = 10000;
    /**
     * Same ceiling rule as bestLatency, applied to premium servers in the premium measureLatency.
     */
    float bestPremiumLatency = 10000;
    /**
     * Value 1 means: resolve public IP and country first, then run the nodes request chain. Any
     * other value posts directly to the fallback URL through requestServerList. It is written by
     * startNodeService, onStartCommand and onHandleWork.
     */
    static Integer scenario;
    String ip;
    String country;
    /**
     * UTF-8 text of the decoded certs field from decryptAndApplyConfig. It is empty when the field
     * is empty or does not decode as base64.
     */
    public static String vpnCertificate;
    /**
     * UTF-8 text of the decoded ipsec_certs field. It is empty when the field is empty or fails to
     * decode.
     */
    public static String ikev2Certificate;
    /**
     * Static loop counter for parsing premium servers. After a full parse it equals the length of
     * the premium array.
     */
    public static int premiumIndex;
    public static ArrayList<Premium_Servers> premiumServers;
    /**
     * Comma-split list from ikev2_country. decryptServerList replaces it with a new empty list at
     * the start of each parse and fills it only when the field is non-empty.
     */
    public static ArrayList<String> ikev2Countries;
    String ikev2Country;
    String tcpCountry;
    /**
     * Comma-split list from tcp_country, reset to empty and refilled in the same way as the IKEv2
     * list.
     */
    public static ArrayList<String> tcpCountries;
    String udpCountry;
    /**
     * Country codes accepted when connect status is 2. It is replaced only when the config
     * contains connect_country, so a config without that field leaves the previous list in force.
     */
    public static ArrayList<String> connectCountries;
    String connectCountry;
    /**
     * Comma-split list from udp_country, reset to empty at the start of each parse.
     */
    public static ArrayList<String> udpCountries;
    /**
     * Taken from retry_mode in the decrypted config; 0 when the field is absent.
     */
    public static int retryMode;
    public static int noIndex = -1;
    /**
     * Taken from the required skip_sec field. If that field is missing, parsing stops before this
     * field changes.
     */
    public static int skipSeconds;
    private int pingCount = 0;
    private double defaultLatency = 1000;
    int responseCount = 0;
    /**
     * Server selection mode from connect_status, "0" when absent. "1" keeps the lowest-latency
     * server, "2" limits the choice to connectCountries, and any other value prefers the lowest
     * load.
     */
    String connectStatus;
    String formattedTime;
    String defaultCoordinate = "21.5666";

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Path for scenarios other than 1. It POSTs the stored ip, country and city as form fields and
     * passes the response body to onServerListSuccess, or the error to onServerListError.
     */
    private void requestServerList(Context context, String url) {

        // Missing keys are read with empty-string defaults, so the form fields sent below are
        // strings rather than nulls on this path.
        prefs = getSharedPreferences("DATA", MODE_PRIVATE);

        if (prefs != null) {

            ip = prefs.getString("ip", "");
            country = prefs.getString("country", "");
            city = prefs.getString("my_public_city", "");
            Log.d("all_data_refresh", ip + "   " + country + "   " + city);

        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.POST, url, this::onServerListSuccess, this::onServerListError) {

            @Override

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("ip", ip);

                params.put("applicationName", "com.example.tunnelapp");

                params.put("country", country);

                params.put("city", city);

                return params;

            }

        };

        requestQueue.add(request);
        // Timeout 3000 ms, 3 retries, backoff multiplier 1. Volley adds the current timeout times
        // the multiplier on each retry, so the four attempts wait 3000, 6000, 12000 and 24000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1));
    }

    /**
     * Logs a success event to Firebase and Flurry, then decrypts the body with
     * decryptNodesResponse. The lists are emptied first because decryptNodesResponse appends to
     * them instead of replacing them.
     */
    private void onServerListSuccess(String response) {
        responseCount = 0;
        if (servers != null) {
            servers.clear();
        }

        if (premiumServers != null) {
            premiumServers.clear();
        }

        try {
            formattedTime = TimeUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss");
            Log.d("Formatted_Time", formattedTime);
            Bundle bundle = new Bundle();

            bundle.putString("timestamp", formattedTime);

            // A value that is empty or contains the text null, such as a stored "null", is
            // reported as N/A rather than sent as is.
            if (ip != null && ip.isEmpty() == false && ip.contains("null") == false) {
                bundle.putString("ip", ip);
            } else {
                bundle.putString("ip", "N/A");
            }

            if (country != null && country.isEmpty() == false && country.contains("null") == false) {
                bundle.putString("country", country);
            } else {
                bundle.putString("country", "N/A");
            }

            bundle.putString("app_status", "success");

            bundle.putString("message", "Success");

            bundle.putString("package", "com.example.tunnelapp");

            bundle.putString("server", "www.vendor-api.example");

            // Firebase logging is skipped when initServices has not yet created the analytics
            // instance. The Flurry block below runs regardless, inside its own try.
            if (analytics != null) {
                Log.d("Bundle_Messsage", "" + bundle);
                analytics.logEvent("requestServer", bundle);
                analytics.setUserProperty("list_connect", "1");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error_Messsage", "" + e.toString());

        }

        try {
            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> logs = new HashMap<>();

            formattedTime = TimeUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss");


            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                logs.put("time", "N/A");
            } else {
                logs.put("time", formattedTime);
            }
            if (ip != null) {
                if (ip.equals("") == true || ip.contains("null") == true) {
                    logs.put("ip_address", "N/A");
                } else {
                    logs.put("ip_address", ip);
                }
            }
            if (country != null) {
                if (country.equals("") == true || country.contains("null") == true) {
                    logs.put("country_name", "N/A");
                } else {
                    logs.put("country_name", country);
                }
            }
            logs.put("application_status", "success");
            logs.put("msg", "Success");
            logs.put("pkg", "com.example.tunnelapp");
            logs.put("server_name", "www.vendor-api.example");
            FlurryAgent.logEvent("requestserver", logs, true);


        } catch (Exception e) {
            e.printStackTrace();

        }
        // Parsing happens after both logging blocks and outside their try statements, so a logging
        // failure never stops the server list from being processed.
        decryptNodesResponse(response, decryptedKey);

    }

    /**
     * Only logs the failure to both analytics services. This path has no fallback request, so this
     * scenario ends without a server list or broadcast.
     */
    private void onServerListError(VolleyError error) {

        try {

            formattedTime = TimeUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss");
            Log.d("Formatted_Time", formattedTime);
            Bundle bundle = new Bundle();
            if (formattedTime != null) {
                if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                    bundle.putString("timestamp", "N/A");
                } else {
                    bundle.putString("timestamp", formattedTime);
                }
            }
            // Here a null ip is left out of the bundle entirely, while an empty or "null" value is
            // sent as N/A; country follows the same rule.
            if (ip != null) {
                if (ip.equals("") == true || ip.contains("null") == true) {
                    bundle.putString("ip", "N/A");
                } else {
                    bundle.putString("ip", ip);
                }
            }
            if (country != null) {
                if (country.equals("") == true || country.contains("null") == true) {
                    bundle.putString("country", "N/A");
                } else {
                    bundle.putString("country", country);
                }
            }

            bundle.putString("app_status", "fail");
            bundle.putString("message", "timed_out");
            bundle.putString("package", "com.example.tunnelapp");
            bundle.putString("server", "www.vendor-api.example");
            if (analytics != null) {
                analytics.logEvent("requestServer", bundle);
                analytics.setUserProperty("list_connect", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> logs = new HashMap<>();
            formattedTime = TimeUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss");

            if (formattedTime != null) {
                if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                    logs.put("time", "N/A");
                } else {
                    logs.put("time", formattedTime);
                }
            }
            if (ip != null) {
                if (ip.equals("") == true || ip.contains("null") == true) {
                    logs.put("ip_address", "N/A");
                } else {
                    logs.put("ip_address", ip);
                }
            }

            if (country != null) {
                if (country.equals("") == true || country.contains("null") == true) {
                    logs.put("country_name", "N/A");
                } else {
                    logs.put("country_name", country);
                }
            }

            logs.put("application_status", "fail");
            logs.put("msg", "timed_out");
            logs.put("pkg", "com.example.tunnelapp");
            logs.put("server_name", "www.vendor-api.example");
            FlurryAgent.logEvent("requestserver", logs, true);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // error is dereferenced here outside any try, after both logging blocks have finished.
        Log.d("Error_Response", error.toString());
    }

    /**
     * Sets scenario from the Scenario extra, which is cast to Integer. initServices runs from here
     * only when that extra is present; without it the scenario becomes 1 and no work starts on
     * this path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("Scenario") != null)
        {
            scenario = (Integer) intent.getExtras().get("Scenario");

            // Before Android 8 this is where setup runs. onHandleWork calls initServices only from
            // Android 8 on, so with a Scenario extra each start runs setup once.
            initServices();

        } else {
            scenario = 1;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * First step of the nodes chain. It POSTs to AdConfig.nodesUrl; on error, onNodesError calls
     * requestFallbackNodes, whose error calls requestCacheNodes, whose error only logs.
     */
    public void requestNodes(Context context) {
        // Incremented before the null check, so a call with a null context still counts as an
        // attempt.
        apiAttempt = apiAttempt + 1;
        if (context != null) {

            RequestQueue requestQueue = Volley.newRequestQueue(context);
            String url = AdConfig.nodesUrl;

            // Preferences are read again so that the country and city saved by
            // onCountryLookupResponse just before this call are the values sent.
            prefs = getSharedPreferences("DATA", MODE_PRIVATE);

            if (prefs != null) {
                ip = prefs.getString("ip", "");
                country = prefs.getString("country", "");
                city = prefs.getString("my_public_city", "");
                Log.d("all_data", ip + "   " + country + "   " + city);
            }
            Log.d("DEV_TRACE", "apiCalled");
            StringRequest request = new StringRequest(Request.Method.POST, url, this::onNodesSuccess, this::onNodesError) {
                @Override

                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("ip", ip);

                    params.put("applicationName", "com.example.tunnelapp");

                    params.put("country", country);

                    params.put("city", city);

                    Log.d("User_Info", "com.example.tunnelapp" + "    " + ip + "    " + country + "    " + city);
                    return params;

                }

            };
            // Timeout 5000 ms, 3 retries, multiplier 3. The timeout grows 5000, 20000, 80000 and
            // 320000 ms, so one host can take about seven minutes before its error moves the chain
            // to the next URL.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 3));
            requestQueue.add(request);
        }
    }

    /**
     * Logs the request and final-result events and saves which source answered under server_url.
     * It then decrypts the same body twice: once for credentials, certificates and ad config, and
     * once for the server lists and pinging.
     */
    private void onNodesSuccess(String response) {
        try {
            Log.d("DEV_TRACE", "receivedResponse");
            Log.d("volleyMYApiStatus", "run_encryption_method: counter = " + retryCounter);

            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            Log.d("Formatted_Time", formattedTime);
            requestBundle = new Bundle();
            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                requestBundle.putString("timestamp", "default_date");
            } else {
                requestBundle.putString("timestamp", formattedTime);
            }
            // ip and country were read in requestNodes with empty-string defaults, so these equals
            // calls see strings. A failure here is caught below, and the logging that follows
            // still runs.
            if (ip.equals("") == true || ip.contains("null") == true) {
                requestBundle.putString("ip", "default_ip");
            } else {
                requestBundle.putString("ip", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                requestBundle.putString("country", "N/A");
            } else {
                requestBundle.putString("country", country);
            }
            requestBundle.putString("app_status", "success" + " _ " + apiAttempt);
            requestBundle.putString("server", "www.vendor-api.example");
            requestBundle.putString("package", "com.example.tunnelapp");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (analytics != null) {
            if (requestBundle != null) {
                analytics.logEvent("request_nodes", requestBundle);
                analytics.setUserProperty("nodes_connection", "1");
            }
        }
        try {
            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> logs = new HashMap<String, String>();

            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                logs.put("time", "default_date");
            } else {
                logs.put("time", formattedTime);
            }
            if (ip.equals("") == true || ip.contains("null") == true) {
                logs.put("ip_address", "default_ip");
            } else {
                logs.put("ip_address", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                logs.put("country_name", "N/A");
            } else {
                logs.put("country_name", country);
            }

            logs.put("application_status", "success" + " _ " + apiAttempt);
            logs.put("server_name", "www.vendor-api.example");
            logs.put("pkg", "com.example.tunnelapp");
            FlurryAgent.logEvent("request_node", logs, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finalBundle = new Bundle();
            // This local variable shadows the field and is re-read from preferences. It holds the
            // country saved before the request, not anything taken from the response.
            String country = prefs.getString("country", "");
            finalBundle.putString("nodes_final_api", "success" + " _ " + country);
            finalBundle.putString("final_total", retryCounter + "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (analytics != null) {
            if (finalBundle != null) {
                analytics.logEvent("nodes_final_api", finalBundle);
                analytics.setUserProperty("nodes_final_api", "1");
            }
        }

        try {
            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> logs = new HashMap<>();

            if (prefs != null) {

                logs.put("node_final_api", "success" + " _ " + prefs.getString("country", ""));

                FlurryAgent.logEvent("node_final_api", logs, true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Records a label for the source that answered. The fallback and cache handlers write
        // their own labels, so the last successful source wins.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("server_url", "www.vendor-api.example");
                editor.apply();
            }
        }

        // Config is applied before the lists are parsed. decryptServerList starts pinging, and
        // ping completion stops the service, so putting config first means it is done before that
        // chain begins.
        decryptAndApplyConfig(response, decryptedKey);
        decryptServerList(response, decryptedKey);
    }

    /**
     * Logs the timeout together with the attempt number, then moves to the fallback host. Any
     * logging failure is swallowed, so the fallback request always starts.
     */
    private void onNodesError(VolleyError error) {
        Log.d("Error_message", "" + error.toString());
        try {


            logNodesFailure("www.vendor-api.example", "timeout_nodes" + apiAttempt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestFallbackNodes();
    }


    /**
     * Second step of the nodes chain: the same form POST sent to AdConfig.nodesFallbackUrl, with
     * preferences read again first.
     */
    private void requestFallbackNodes() {
        prefs = getSharedPreferences("DATA", MODE_PRIVATE);

        if (prefs != null) {
            ip = prefs.getString("ip", "");
            country = prefs.getString("country", "");
            city = prefs.getString("my_public_city", "");
            Log.d("all_data", ip + "   " + country + "   " + city);
        }
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, AdConfig.nodesFallbackUrl, this::onFallbackNodesSuccess, this::onFallbackNodesError) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("ip", ip);

                params.put("applicationName", "com.example.tunnelapp");

                params.put("country", country);

                params.put("city", city);

                Log.d("User_Info", "com.example.tunnelapp" + "    " + ip + "    " + country + "    " + city);

                return params;

            }

        };

        // Same backoff as the primary request: attempts of 5000, 20000, 80000 and 320000 ms before
        // onFallbackNodesError runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 3));

        requestQueue.add(request);
    }

    /**
     * Mirrors onNodesSuccess for the fallback host. The analytics server label and the saved
     * server_url name the fallback, and the same two decrypt steps follow in the same order.
     */
    private void onFallbackNodesSuccess(String response) {
        try {
            Log.d("volleyMYApiStatus", "run_encryption_method" + response);

            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            Log.d("Formatted_Time", formattedTime);
            requestBundle = new Bundle();
            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                requestBundle.putString("timestamp", "default_date");
            } else {
                requestBundle.putString("timestamp", formattedTime);
            }
            if (ip.equals("") == true || ip.contains("null") == true) {
                requestBundle.putString("ip", "default_ip");
            } else {
                requestBundle.putString("ip", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                requestBundle.putString("country", "N/A");
            } else {
                requestBundle.putString("country", country);
            }

            requestBundle.putString("app_status", "success" + " _ " + apiAttempt);
            requestBundle.putString("server", "api.nodes-backup.example");

            requestBundle.putString("package", "com.example.tunnelapp");

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (analytics != null) {
            if (requestBundle != null) {
                analytics.logEvent("request_nodes", requestBundle);
                analytics.setUserProperty("nodes_connection", "1");
            }
        }

        try {
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<String, String>();
            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                logs.put("time", "default_date");
            } else {
                logs.put("time", formattedTime);
            }
            if (ip.equals("") == true || ip.contains("null") == true) {
                logs.put("ip_address", "default_ip");
            } else {
                logs.put("ip_address", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                logs.put("country_name", "N/A");
            } else {
                logs.put("country_name", country);
            }
            logs.put("application_status", "success" + " _ " + apiAttempt);
            logs.put("server_name", "api.nodes-backup.example");
            logs.put("pkg", "com.example.tunnelapp");
            FlurryAgent.logEvent("request_node", logs, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finalBundle = new Bundle();
            // A local re-read of country that shadows the field, as in the primary success
            // handler.
            String country = prefs.getString("country", "");
            finalBundle.putString("nodes_final_api", "success_ " + country);
            finalBundle.putString("final_total", retryCounter + "");
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (analytics != null) {
            if (finalBundle != null) {
                analytics.logEvent("nodes_final_api", finalBundle);
                analytics.setUserProperty("nodes_final_api", "1");
            }
        }

        try {
            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> logs = new HashMap<>();

            if (prefs != null) {

                logs.put("node_final_api", "success_ " + prefs.getString("country", ""));

                FlurryAgent.logEvent("node_final_api", logs, true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("server_url", "api.nodes-backup.example");
                editor.apply();
            }
        }
        decryptAndApplyConfig(response, decryptedKey);
        decryptServerList(response, decryptedKey);
    }


    /**
     * Logs the fallback failure and moves to the third source, the cache URL. The try covers only
     * the logging, so requestCacheNodes always runs.
     */
    private void onFallbackNodesError(VolleyError error) {
        try {

            Log.d("Error_message2", "" + error.toString());
            Log.d("volleyMYApiStatus", "run_encryption_method_ultimate_vpn_server: failed = " + retryCounter);

            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            Log.d("Formatted_Time", formattedTime);
            logNodesFailure("api.nodes-backup.example", "timeout_ult" + " " + apiAttempt);

        } catch (Exception e) {
            e.printStackTrace();
        }
        requestCacheNodes();
    }


    /**
     * Last step of the nodes chain. It is a plain GET with no form fields, so the ip, country and
     * city read here only feed later logging, not the request.
     */
    private void requestCacheNodes() {
        prefs = getSharedPreferences("DATA", MODE_PRIVATE);

        if (prefs != null) {
            ip = prefs.getString("ip", "");
            country = prefs.getString("country", "");
            city = prefs.getString("my_public_city", "");
            Log.d("all_data", ip + "   " + country + "   " + city);
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);


        Log.d("Failed_Value444", retryCounter + "");


        // No getParams override is needed because GET requests carry no form body in Volley.
        StringRequest request = new StringRequest(Request.Method.GET, AdConfig.serverCacheUrl, this::onCacheNodesSuccess, this::onCacheNodesError);

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 3));

        requestQueue.add(request);
    }


    /**
     * Same handling as the other success handlers, with the cache label. The final Flurry block
     * here is not wrapped in try, so an exception in it would stop the method before server_url is
     * written and before the decrypt steps run.
     */
    private void onCacheNodesSuccess(String response) {

        Log.d("volleyMYApiStatus", "run_encryption_method_cache: counter = " + retryCounter);

        try {

            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            Log.d("Formatted_Time", formattedTime);
            requestBundle = new Bundle();
            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                requestBundle.putString("timestamp", "default_date");
            } else {
                requestBundle.putString("timestamp", formattedTime);
            }
            if (ip.equals("") == true || ip.contains("null") == true) {
                requestBundle.putString("ip", "default_ip");
            } else {
                requestBundle.putString("ip", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                requestBundle.putString("country", "N/A");
            } else {
                requestBundle.putString("country", country);
            }
            requestBundle.putString("app_status", "success" + " _ " + apiAttempt);
            requestBundle.putString("server", "www.vendor-api.example/cache/");

            requestBundle.putString("package", "com.example.tunnelapp");

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (analytics != null) {
            if (requestBundle != null) {
                analytics.logEvent("request_nodes", requestBundle);
                analytics.setUserProperty("nodes_connection", "1");
            }
        }

        try {
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<String, String>();
            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                logs.put("time", "default_date");
            } else {
                logs.put("time", formattedTime);
            }
            if (ip.equals("") == true || ip.contains("null") == true) {
                logs.put("ip_address", "default_ip");
            } else {
                logs.put("ip_address", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                logs.put("country_name", "N/A");
            } else {
                logs.put("country_name", country);
            }

            logs.put("application_status", "success" + " _ " + apiAttempt);
            logs.put("server_name", "www.vendor-api.example/cache/");
            logs.put("pkg", "com.example.tunnelapp");
            FlurryAgent.logEvent("request_node", logs, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finalBundle = new Bundle();
            String country = prefs.getString("country", "");
            finalBundle.putString("nodes_final_api", "success_ " + country);
            finalBundle.putString("final_total", retryCounter + "");
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (analytics != null) {
            if (finalBundle != null) {
                analytics.logEvent("nodes_final_api", finalBundle);
                analytics.setUserProperty("nodes_final_api", "1");
            }
        }


        FlurryAgent.setVersionName("1.2.6");
        Map<String, String> logs = new HashMap<>();
        if (prefs != null) {
            logs.put("node_final_api", "success_ " + prefs.getString("country", ""));
            logs.put("final_total", retryCounter + "");
            FlurryAgent.logEvent("node_final_api", logs, true);
        }


        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("server_url", "www.vendor-api.example/cache/");
                editor.apply();
            }
        }
        decryptAndApplyConfig(response, decryptedKey);
        decryptServerList(response, decryptedKey);
    }

    /**
     * End of the nodes chain. Nothing else is requested after this, so no list is parsed and no
     * broadcast is sent in this run.
     */
    private void onCacheNodesError(VolleyError error) {
        try {
            Log.d("Error_message3", "" + error.toString());
            logNodesFailure("www.vendor-api.example/cache/", "timeout_cache" + " " + apiAttempt);

        } catch (Exception e) {
            e.printStackTrace();
            logMiscException(e.getMessage());
        }
    }


    /**
     * Reduced server records without city or server IP, built by decryptAndApplyConfig. The list
     * is created in initServices and emptied at the start of both decryptAndApplyConfig and
     * decryptServerList.
     */
    public static ArrayList<Response_Pojo> cachedServers;
    Response_Pojo cachedServer;
    /**
     * The MAC field holds the first 16 bytes of the HMAC-SHA256 of the ciphertext, keyed with secretKey.
     */
    private boolean macMatches(byte[] data, byte[] existingMac) throws NoSuchAlgorithmException, InvalidKeyException {
        // secretKey is not set here. Each caller assigns it during decryption just before this
        // call, so the HMAC uses the same key bytes as the AES step.
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        sha256_HMAC.init(secretKey);
        // The 32-byte HMAC is truncated to 16 bytes to match the MAC slot. MessageDigest.isEqual
        // compares all bytes instead of stopping at the first difference.
        return MessageDigest.isEqual(Arrays.copyOf(sha256_HMAC.doFinal(data), 16), existingMac);
    }

    /**
     * Returns null when the decoded input is under 48 bytes, "not matched" when the MAC check
     * fails, and "nope" on a crypto, gzip or I/O failure. Otherwise it returns the decrypted JSON
     * text, even if parsing that JSON fails. On success it refreshes the static lists, saves
     * protocol and status values to preferences, and starts pinging, which later caches results,
     * broadcasts and stops the service.
     */
    private String decryptServerList(String inputContent, String key_value) {
        // Both lists must already exist; initServices creates them. premiumServers and the three
        // protocol country lists get new instances instead of being emptied in place.
        cachedServers.clear();
        servers.clear();
        premiumServers = new ArrayList<>();
        premiumServers.clear();
        ikev2Countries = new ArrayList<>();
        tcpCountries = new ArrayList<>();
        udpCountries = new ArrayList<>();

        byte[] ciphertext;
        try {
            // Malformed base64 becomes an empty array, which the length check below rejects by
            // returning null.
            ciphertext = Base64.decode(inputContent, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            logMiscException(e.getMessage());
            ciphertext = new byte[0];
            e.printStackTrace();
        }
        // layout: 16-byte IV, 16-byte MAC, payload from offset 48
        if (ciphertext.length < 16 + 16 + 16) {
            // Null is also returned when decoding failed above. In that case the lists have
            // already been emptied but nothing is parsed.
            return null;
        }
        byte[] iv = Arrays.copyOfRange(ciphertext, 0, 16);
        byte[] existingMac = Arrays.copyOfRange(ciphertext, 16, 32);
        // Worked example: a 112-byte decoded body gives a 64-byte payload, four AES blocks. Bytes
        // 32 to 47 are not read.
        byte[] data = Arrays.copyOfRange(ciphertext, 48, ciphertext.length);

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (key_value.getBytes(StandardCharsets.UTF_8) != null) {


                    // NoPadding requires the payload length to be a multiple of 16, or doFinal
                    // throws IllegalBlockSizeException and the method returns "nope". The UTF-8
                    // key must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    secretKey = new SecretKeySpec(key_value.getBytes(StandardCharsets.UTF_8), "AES");
                    // Takes the first 16 bytes of the IV array; getBlockSize is 16 for AES.
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                    // The plaintext is a gzip stream. decompressGzip expands it into the JSON text
                    // parsed below.
                    decryptedText = decompressGzip(cipher.doFinal(data));


                }
            } else {
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    secretKey = new SecretKeySpec(key_value.getBytes("UTF-8"), "AES");
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                    decryptedText = decompressGzip(cipher.doFinal(data));
                } catch (UnsupportedEncodingException e) {
                    logMiscException(e.getMessage());
                    e.printStackTrace();
                }
            }
            // The MAC covers the encrypted payload, not the plaintext. A mismatch returns before
            // any JSON is read, but the lists emptied at the top stay empty.
            if (!macMatches(data, existingMac)) {
                return "not matched";
            }
            if (decryptedText.equals("") == false) {
                decryptedText.isEmpty();
            }


            try {
                JSONObject jsonObject = new JSONObject(decryptedText);


                // intervals goes through getIntValue, so a missing value becomes 0 and is logged
                // rather than stopping the parse. The five fields after it are required: a missing
                // one jumps to the JSONException handler and nothing further is parsed.
                AdConfig.intervals = AdConfig.intervalsFallback = getIntValue(jsonObject, "intervals");
                skipSeconds = jsonObject.getInt("skip_sec");
                protocol = jsonObject.getString("protocol");
                ikev2Country = jsonObject.getString("ikev2_country");
                tcpCountry = jsonObject.getString("tcp_country");
                udpCountry = jsonObject.getString("udp_country");


                if (tcpCountry != null) {
                    if (!tcpCountry.isEmpty()) {
                        // Example: "US,DE" becomes [US, DE]. Items are not trimmed, so "US, DE"
                        // yields " DE" as the second entry.
                        tcpCountries = new ArrayList<>(Arrays.asList(tcpCountry.split(",")));
                    }
                }

                if (ikev2Country != null) {
                    if (!ikev2Country.isEmpty()) {
                        ikev2Countries = new ArrayList<>(Arrays.asList(ikev2Country.split(",")));
                    }
                }


                if (udpCountry != null) {
                    if (!udpCountry.isEmpty()) {
                        udpCountries = new ArrayList<>(Arrays.asList(udpCountry.split(",")));
                        Log.d("All_Countries_Log_udp", "  " + udpCountries.size());
                    }
                }

                // Each optional field falls back to a default so a minimal config still parses:
                // connect_status "0", premium_status "0", retry_mode 0.
                if (jsonObject.has("connect_status")) {
                    connectStatus = jsonObject.getString("connect_status");
                } else {
                    connectStatus = "0";
                }

                if (jsonObject.has("premium_status")) {
                    premiumStatus = jsonObject.getString("premium_status");
                    Log.d("Preium_value", premiumStatus + "");
                } else {
                    premiumStatus = "0";
                }

                if (jsonObject.has("retry_mode")) {
                    retryMode = jsonObject.getInt("retry_mode");
                } else {
                    retryMode = 0;
                }


                // prefs must already be set by initServices. decryptNodesResponse reads
                // premium_status_Value and Connect_value_from_api on later server-list requests.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putString("protocol_Value", protocol);
                    editor.putString("Connect_value_from_api", connectStatus);
                    editor.putString("premium_status_Value", premiumStatus);
                    editor.apply();

                }

                // connectCountries is replaced only here. Without connect_country it keeps
                // whatever an earlier parse stored, or null if none did.
                if (jsonObject.has("connect_country")) {
                    connectCountry = jsonObject.getString("connect_country");
                    connectCountries = new ArrayList<>(Arrays.asList(connectCountry.split(",")));
                }


                // With premium status "1" both arrays are required. A free-server entry missing
                // any field aborts the whole parse, while a bad premium entry is skipped by its
                // own catch and the loop continues.
                if (premiumStatus.equals("1")) {
                    JSONArray serversArray = jsonObject.getJSONArray("servers");
                    JSONArray premiumServerArray = jsonObject.getJSONArray("premiumServers");

                    if (serversArray.length() > 0) {

                        // serverIndex is a static field used as the loop counter. serverJson is
                        // likewise a field reused on every iteration.
                        for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {

                            serverJson = serversArray.getJSONObject(serverIndex);

                            Response_Pojo response_pojo = new Response_Pojo();

                            response_pojo.setId(serverJson.getInt("id"));
                            response_pojo.setCountry_name(serverJson.getString("country_name"));
                            response_pojo.setCountry(serverJson.getString("country"));
                            response_pojo.setCity(serverJson.getString("city"));
                            response_pojo.setServer_ip(serverJson.getString("server_ip"));
                            response_pojo.setCategory(serverJson.getInt("category"));
                            response_pojo.setLoad(serverJson.getInt("load"));
                            // Ports are filtered by protocol from the single openvpn_ports string
                            // and shuffled, so each server gets a new random port order on every
                            // parse.
                            response_pojo.ovpnTcpPorts = getOvpnPorts(serverJson, "tcp");
                            response_pojo.ovpnUdpPorts = getOvpnPorts(serverJson, "udp");
                            Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + response_pojo.ovpnUdpPorts);
                            Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + response_pojo.ovpnTcpPorts);

                            servers.add(response_pojo);

                        }
                    }


                    if (premiumServerArray != null) {
                        if (premiumServerArray.length() > 0) {

                            for (premiumIndex = 0; premiumIndex < premiumServerArray.length(); premiumIndex++) {

                                premiumServerJson = premiumServerArray.getJSONObject(premiumIndex);
                                try {

                                    Premium_Servers premium_servers = new Premium_Servers();

                                    premium_servers.setId(premiumServerJson.getInt("id"));
                                    premium_servers.setCountry_name(premiumServerJson.getString("country_name"));
                                    premium_servers.setCountry(premiumServerJson.getString("country"));
                                    premium_servers.setCity(premiumServerJson.getString("city"));
                                    premium_servers.setServer_ip(premiumServerJson.getString("server_ip"));
                                    premium_servers.setCategory(premiumServerJson.getInt("category"));
                                    premium_servers.setLoad(premiumServerJson.getInt("load"));
                                    premium_servers.ovpnTcpPorts_premium = getOvpnPorts(premiumServerJson, "tcp");
                                    premium_servers.ovpnUdpPorts_premium = getOvpnPorts(premiumServerJson, "udp");
                                    Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + premium_servers.ovpnUdpPorts_premium);
                                    Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + premium_servers.ovpnTcpPorts_premium);
                                    premiumServers.add(premium_servers);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Free and premium pings run independently. Each completion handler chooses,
                    // caches, broadcasts and calls stopService on its own, so either may stop the
                    // service first.
                    if (servers != null) {
                        if (servers.size() > 0) {
                            pingFreeServers(connectStatus);
                        }
                    }
                    if (premiumServers != null) {
                        if (premiumServers.size() > 0) {
                            pingPremiumServers(connectStatus);
                        }
                    }


                } else {
                    // Without premium status only the free array is read. Any premiumServers
                    // entries are ignored and premiumServers stays the empty list created at the
                    // top.
                    JSONArray serversArray = jsonObject.getJSONArray("servers");
                    if (serversArray.length() > 0) {

                        for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {

                            serverJson = serversArray.getJSONObject(serverIndex);

                            Response_Pojo response_pojo = new Response_Pojo();

                            response_pojo.setId(serverJson.getInt("id"));
                            response_pojo.setCountry_name(serverJson.getString("country_name"));
                            response_pojo.setCountry(serverJson.getString("country"));
                            response_pojo.setCity(serverJson.getString("city"));
                            response_pojo.setServer_ip(serverJson.getString("server_ip"));
                            response_pojo.setCategory(serverJson.getInt("category"));
                            response_pojo.setLoad(serverJson.getInt("load"));
                            response_pojo.ovpnTcpPorts = getOvpnPorts(serverJson, "tcp");
                            response_pojo.ovpnUdpPorts = getOvpnPorts(serverJson, "udp");
                            Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + response_pojo.ovpnUdpPorts);
                            Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + response_pojo.ovpnTcpPorts);
                            servers.add(response_pojo);

                        }
                    }


                    if (servers != null) {
                        if (servers.size() > 0) {
                            pingFreeServers(connectStatus);
                        }
                    }
                }


            } catch (JSONException e) {
                logMiscException(e.getMessage());
                e.printStackTrace();
            }

            // Returned even when the JSON handler above caught an error, so a non-null,
            // non-sentinel result does not prove the lists were filled.
            return decryptedText;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IOException e) {

            Log.d("Result_bad", e.getMessage());
            e.printStackTrace();
            logMiscException(e.getMessage());
            try {
                formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                Log.d("Formatted_Time", formattedTime);
                requestBundle = new Bundle();
                if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                    requestBundle.putString("timestamp", "default_date");
                } else {
                    requestBundle.putString("timestamp", formattedTime);
                }
                if (ip.equals("") == true || ip.contains("null") == true) {
                    requestBundle.putString("ip", "default_ip");
                } else {
                    requestBundle.putString("ip", ip);
                }
                if (country.equals("") == true || country.contains("null") == true) {
                    requestBundle.putString("country", "N/A");
                } else {
                    requestBundle.putString("country", country);
                }
                // The attempt number is appended with no separator, for example fail3.
                requestBundle.putString("app_status", "fail" + apiAttempt);
                requestBundle.putString("package", "com.example.tunnelapp");
                requestBundle.putString("message", e.getMessage());
                if (analytics != null) {
                    if (requestBundle != null) {
                        analytics.logEvent("request_nodes", requestBundle);
                        analytics.setUserProperty("nodes_connection", "0");
                    }
                }
            } catch (Exception ex) {
                logMiscException(e.getMessage());
                ex.printStackTrace();
            }

            try {
                FlurryAgent.setVersionName("1.2.6");
                Map<String, String> logs = new HashMap<>();
                if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                    logs.put("time", "default_date");
                } else {
                    logs.put("time", formattedTime);
                }
                if (ip.equals("") == true || ip.contains("null") == true) {
                    logs.put("ip_address", "default_ip");
                } else {
                    logs.put("ip_address", ip);
                }
                if (country.equals("") == true || country.contains("null") == true) {
                    logs.put("country_name", "N/A");
                } else {
                    logs.put("country_name", country);
                }

                logs.put("application_status", "fail" + apiAttempt);
                logs.put("pkg", "com.example.tunnelapp");
                logs.put("msg", e.getMessage());
                FlurryAgent.logEvent("request_node", logs, true);

            } catch (Exception ex) {

                ex.printStackTrace();

            }


            return "nope";
        }
    }

    /**
     * Decrypts the same envelope as decryptServerList but applies the account side: ad config,
     * IPsec credentials, the IKEv2 certificate, both certificate strings and the reduced cached
     * server list. Returns "nope" when the input or key is null or any exception escapes, null for
     * a body under 48 bytes, "not matched" on MAC failure, and otherwise the decrypted text.
     */
    private String decryptAndApplyConfig(String inputContent, String key_value) {
        if (inputContent != null && key_value != null) {
            cachedServers.clear();
            // Preferences are read again here because they are written several times below,
            // including inside installCertificate.
            prefs = getSharedPreferences("DATA", MODE_PRIVATE);
            if (prefs != null) {


                byte[] ciphertext = new byte[0];
                try {
                    ciphertext = Base64.decode(inputContent, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    logMiscException(e.getMessage());
                    e.printStackTrace();
                }
                if (ciphertext.length < 16 + 16 + 16) {
                    return null;
                }
                byte[] iv = Arrays.copyOfRange(ciphertext, 0, 16);
                byte[] existingMac = Arrays.copyOfRange(ciphertext, 16, 32);
                byte[] data = Arrays.copyOfRange(ciphertext, 48, ciphertext.length);

                try {

                    // The cipher is created before the version check so both branches share it. A
                    // missing algorithm or padding goes to the crypto catch below.
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (key_value.getBytes(StandardCharsets.UTF_8) != null) {
                            secretKey = new SecretKeySpec(key_value.getBytes(StandardCharsets.UTF_8), "AES");
                            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                            decryptedText = decompressGzip(cipher.doFinal(data));
                            Log.d("TextOriginal", "decrypted length = " + decryptedText.length());

                        }
                    } else {
                        try {
                            secretKey = new SecretKeySpec(key_value.getBytes("UTF-8"), "AES");
                            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                            decryptedText = decompressGzip(cipher.doFinal(data));
                            Log.d("TextOriginal2", "decrypted length = " + decryptedText.length());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }


                    // As in decryptServerList, the MAC check follows decryption, and a mismatch
                    // returns before any settings are written.
                    if (!macMatches(data, existingMac)) {
                        return "not matched";
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(decryptedText);

                        // adunits is itself base64 JSON. applyAdConfig runs before the remaining
                        // fields are read, so ad settings are applied even when a later required
                        // field is missing.
                        String base64 = jsonObject.getString("adunits");

                        applyAdConfig(base64);


                        JSONArray serverArray = jsonObject.getJSONArray("servers");

                        // certs, username, password, ipsec_certs, firstscreen_counter and
                        // ipsec_server are all required. A missing one jumps to the JSONException
                        // catch, so credentials, certificates and cached servers are left
                        // unchanged.
                        String cert = jsonObject.getString("certs");
                        String username = jsonObject.getString("username");
                        String password = jsonObject.getString("password");
                        String ikev2_cert = jsonObject.getString("ipsec_certs");
                        int firstscreen_counter_value = jsonObject.getInt("firstscreen_counter");
                        String ipsec_server = jsonObject.getString("ipsec_server");


                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                editor.putString("username_ipsec", username);
                                editor.putString("password_ipsec", password);
                                editor.putInt("firstscreen_counter_value", firstscreen_counter_value);
                                editor.putString("ipsec_server", ipsec_server);
                                editor.apply();
                            }
                        }

                        // Installed before the other certificate is handled. The boolean result is
                        // not checked; installCertificate logs its own failures.
                        installCertificate(ikev2_cert);

                        byte[] certBytes = new byte[0];
                        try {
                            // An empty certs field only logs, and certBytes stays empty, so
                            // vpnCertificate becomes an empty string.
                            if (cert.isEmpty() == false) {
                                certBytes = Base64.decode(cert, Base64.DEFAULT);
                            } else {
                                logCertException("cert_found_empty_from_api");
                            }

                        } catch (Exception e) {
                            logCertException(e.getMessage());
                            e.printStackTrace();
                        }
                        Latency_Calculation_Service.vpnCertificate = new String(certBytes, StandardCharsets.UTF_8);

                        if (cert != null) {
                            if (cert.isEmpty() == false) {
                                if (prefs != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    if (editor != null) {
                                        // The base64 form of the certificate, not the decoded
                                        // text, is saved under vpn_cert.
                                        editor.remove("vpn_cert");
                                        editor.putString("vpn_cert", cert).apply();

                                        Log.d("cert_values", cert);

                                    }
                                }
                            } else {
                                logCertException("cert_found_empty_after_decryption");
                            }
                        } else {
                            logCertException("cert_found_null_after_decryption");
                        }


                        byte[] ikev2CertBytes = new byte[0];
                        try {
                            // An empty or undecodable IKEv2 field is logged, and ikev2Certificate
                            // becomes an empty string.
                            if (ikev2_cert.isEmpty() == false) {
                                ikev2CertBytes = Base64.decode(ikev2_cert, Base64.DEFAULT);
                            } else {
                                logCertException("ikev2_cert_found_null_from_api");
                            }
                        } catch (Exception e) {
                            logCertException("ikev2_cert_error_in_decryption");
                            e.printStackTrace();
                        }
                        Latency_Calculation_Service.ikev2Certificate = new String(ikev2CertBytes, StandardCharsets.UTF_8);


                        if (serverArray.length() != 0) {

                            for (int i = 0; i < serverArray.length(); i++) {

                                serverJson = serverArray.getJSONObject(i);
                                try {

                                    // A new object is made on each iteration and stored in a
                                    // reused field. A bad entry is skipped by the catch below
                                    // without stopping the loop.
                                    cachedServer = new Response_Pojo();

                                    cachedServer.setId(serverJson.getInt("id"));

                                    cachedServer.setCountry_name(serverJson.getString("country_name"));
                                    cachedServer.setCountry(serverJson.getString("country"));
                                    cachedServer.setCategory(serverJson.getInt("category"));
                                    cachedServer.setLoad(serverJson.getInt("load"));
                                    cachedServer.ovpnTcpPorts = getOvpnPorts(serverJson, "tcp");
                                    cachedServer.ovpnUdpPorts = getOvpnPorts(serverJson, "udp");

                                    cachedServers.add(cachedServer);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return decryptedText;
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                    Log.d("Bad_Result2222", e.getMessage());
                    e.printStackTrace();
                    try {
                        formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                        Log.d("Formatted_Time", formattedTime);
                        requestBundle = new Bundle();
                        if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
                            requestBundle.putString("timestamp", "default_date");
                        } else {
                            requestBundle.putString("timestamp", formattedTime);
                        }
                        if (ip.equals("") == true || ip.contains("null") == true) {
                            requestBundle.putString("ip", "default_ip");
                        } else {
                            requestBundle.putString("ip", ip);
                        }
                        if (country.equals("") == true || country.contains("null") == true) {
                            requestBundle.putString("country", "N/A");
                        } else {
                            requestBundle.putString("country", country);
                        }
                        requestBundle.putString("app_status", "fail" + apiAttempt);
                        requestBundle.putString("package", "com.example.tunnelapp");
                        requestBundle.putString("message", e.getMessage());
                        if (analytics != null) {
                            if (requestBundle != null) {
                                analytics.logEvent("request_nodes", requestBundle);
                                analytics.setUserProperty("nodes_connection", "0");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }

                    try {

                        FlurryAgent.setVersionName("1.2.6");
                        Map<String, String> logs = new HashMap<>();
                        formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                        logs.put("timestamp", formattedTime);
                        if (ip.equals("") == true || ip.contains("null") == true) {
                            logs.put("ip", "default_ip");
                        } else {
                            logs.put("ip", ip);
                        }
                        if (country.equals("") == true || country.contains("null") == true) {
                            logs.put("country", "N/A");
                        } else {
                            logs.put("country", country);
                        }
                        logs.put("app_status", "fail" + apiAttempt);
                        logs.put("package", "com.example.tunnelapp");
                        logs.put("msg", e.getMessage());
                        FlurryAgent.logEvent("request_node", logs, true);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return "nope";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "nope";
                }

            }
        }
        return "nope";
    }

    /**
     * Used on the non-1 scenario path. Unlike decryptServerList, it reads premium and connect
     * status from values an earlier decryptServerList run saved, appends to the lists
     * (onServerListSuccess empties them first), and leaves the config fields and country lists
     * alone. JSON, crypto and gzip failures are reported as nodes_only_exception and return
     * "nope".
     */
    private String decryptNodesResponse(String inputContent, String key_value) {

        // Decoding is outside the try here, so malformed base64 throws IllegalArgumentException
        // out of this method instead of returning a sentinel.
        byte[] ciphertext = Base64.decode(inputContent, Base64.DEFAULT);
        if (ciphertext.length < 16 + 16 + 16) {
            return null;
        }
        byte[] iv = Arrays.copyOfRange(ciphertext, 0, 16);
        byte[] existingMac = Arrays.copyOfRange(ciphertext, 16, 32);
        byte[] data = Arrays.copyOfRange(ciphertext, 48, ciphertext.length);

        try {

            if (key_value.getBytes(StandardCharsets.UTF_8) != null) {


                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                secretKey = new SecretKeySpec(key_value.getBytes(StandardCharsets.UTF_8), "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                decryptedText = decompressGzip(cipher.doFinal(data));

            }

            if (!macMatches(data, existingMac)) {
                return "not matched";
            }

            JSONObject jsonObject = new JSONObject(decryptedText);

            // If no earlier run saved premium_status_Value, the empty default selects the
            // free-only branch.
            premiumStatusValue = prefs.getString("premium_status_Value", "");
            if (premiumStatusValue != null) {

                if (premiumStatusValue.equals("1")) {
                    JSONArray serversArray = jsonObject.getJSONArray("servers");
                    JSONArray premiumServerArray = jsonObject.getJSONArray("premiumServers");

                    for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {

                        JSONObject serverJson = serversArray.getJSONObject(serverIndex);

                        Response_Pojo response_pojo = new Response_Pojo();

                        response_pojo.setId(serverJson.getInt("id"));
                        response_pojo.setCountry_name(serverJson.getString("country_name"));
                        response_pojo.setCity(serverJson.getString("city"));
                        response_pojo.setServer_ip(serverJson.getString("server_ip"));
                        response_pojo.setCategory(serverJson.getInt("category"));
                        response_pojo.setLoad(serverJson.getInt("load"));
                        response_pojo.setCountry(serverJson.getString("country"));
                        response_pojo.ovpnTcpPorts = getOvpnPorts(serverJson, "tcp");
                        response_pojo.ovpnUdpPorts = getOvpnPorts(serverJson, "udp");
                        // The list is created lazily, so this path works even when initServices
                        // has not created it.
                        if (servers == null) {
                            servers = new ArrayList<>();
                        }
                        servers.add(response_pojo);
                    }


                    for (premiumIndex = 0; premiumIndex < premiumServerArray.length(); premiumIndex++) {

                        JSONObject premiumServerJson = premiumServerArray.getJSONObject(premiumIndex);

                        Premium_Servers premium_servers = new Premium_Servers();

                        premium_servers.setId(premiumServerJson.getInt("id"));
                        premium_servers.setCountry_name(premiumServerJson.getString("country_name"));
                        premium_servers.setCity(premiumServerJson.getString("city"));
                        premium_servers.setServer_ip(premiumServerJson.getString("server_ip"));
                        premium_servers.setCategory(premiumServerJson.getInt("category"));
                        premium_servers.setLoad(premiumServerJson.getInt("load"));
                        premium_servers.setCountry(premiumServerJson.getString("country"));
                        premium_servers.ovpnTcpPorts_premium = getOvpnPorts(premiumServerJson, "tcp");
                        premium_servers.ovpnUdpPorts_premium = getOvpnPorts(premiumServerJson, "udp");
                        if (premiumServers == null) {
                            premiumServers = new ArrayList<>();
                        }
                        premiumServers.add(premium_servers);
                    }

                    if (servers.size() > 0) {
                        // With no saved Connect_value_from_api the empty string is passed.
                        // chooseBestServer treats that like any value other than "1" or "2" and
                        // picks by lowest load.
                        pingFreeServers(prefs.getString("Connect_value_from_api", ""));
                    }
                    if (premiumServers != null && premiumServers.size() > 0) {
                        pingPremiumServers(prefs.getString("Connect_value_from_api", ""));
                    }

                } else {
                    JSONArray serversArray = jsonObject.getJSONArray("servers");

                    for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {

                        JSONObject serverJson = serversArray.getJSONObject(serverIndex);

                        Response_Pojo response_pojo = new Response_Pojo();

                        response_pojo.setId(serverJson.getInt("id"));
                        response_pojo.setCountry_name(serverJson.getString("country_name"));
                        response_pojo.setCity(serverJson.getString("city"));
                        response_pojo.setServer_ip(serverJson.getString("server_ip"));
                        response_pojo.setCategory(serverJson.getInt("category"));
                        response_pojo.setLoad(serverJson.getInt("load"));
                        response_pojo.setCountry(serverJson.getString("country"));
                        response_pojo.ovpnTcpPorts = getOvpnPorts(serverJson, "tcp");
                        response_pojo.ovpnUdpPorts = getOvpnPorts(serverJson, "udp");
                        if (servers == null) {
                            servers = new ArrayList<>();
                        }
                        servers.add(response_pojo);
                    }
                    if (servers.size() > 0) {
                        pingFreeServers(prefs.getString("Connect_value_from_api", ""));
                    }
                }
            }


            return decryptedText;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | JSONException | IOException e) {
            e.printStackTrace();
            try {
                Bundle bundle = new Bundle();
                if (ip != null) {
                    if (ip.equals("")) {
                        bundle.putString("exception_reason", " " + e.getMessage() + " _N/A _www.vendor-api.example");
                    } else {
                        bundle.putString("exception_reason", " " + e.getMessage() + " _" + ip + " _www.vendor-api.example");
                    }
                }

                if (analytics != null) {
                    analytics.logEvent("nodes_only_exception", bundle);
                    analytics.setUserProperty("nodes_only_exception_msg", "0");
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                FlurryAgent.setVersionName("1.2.6");
                Map<String, String> logs = new HashMap<>();

                if (ip != null) {
                    if (ip.equals("")) {
                        logs.put("nodes_only_exception", " " + e.getMessage() + " _N/A _www.vendor-api.example");
                    } else {
                        logs.put("nodes_only_exception", " " + e.getMessage() + " _" + ip + " _www.vendor-api.example");
                    }
                }

                FlurryAgent.logEvent("error_response_nodes_only_exception_api", logs);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return "nope";
        }
    }

    /**
     * Reads the gzip stream in 32-byte chunks into memory and decodes the whole result as UTF-8.
     * Input that is not valid gzip throws IOException, which callers handle as a decryption
     * failure.
     */
    private static String decompressGzip(byte[] gzipBytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(gzipBytes);
        GZIPInputStream gis = new GZIPInputStream(bis, 32);
        ByteArrayOutputStream bld = new ByteArrayOutputStream();
        byte[] tmpBytes = new byte[32];
        int n;
        while ((n = gis.read(tmpBytes)) != -1) {
            bld.write(tmpBytes, 0, n);
        }
        // The streams are closed only when reading finishes normally.
        gis.close();
        bis.close();
        return bld.toString("UTF-8");
    }

    /**
     * Example: openvpn_ports "tcp:443,udp:1194,tcp:80" with filter "tcp" gives 443 and 80 in
     * random order. Matching ignores case, but the prefix strip uses the filter exactly, so an
     * entry such as "TCP:443" keeps its prefix. A missing field gives an empty list.
     */
    public ArrayList<String> getOvpnPorts(JSONObject jsonObject, String filter) {

        ArrayList<String> allPorts = new ArrayList<>();

        try {
            String openvpn_ports = jsonObject.getString("openvpn_ports");
            ArrayList<String> portEntries = new ArrayList<>(Arrays.asList(openvpn_ports.split(",")));
            String port;

            for (int vpnPortsIndex = 0; vpnPortsIndex < portEntries.size(); ++vpnPortsIndex) {

                // A plain substring test, so any entry containing the filter text anywhere is
                // kept.
                if (portEntries.get(vpnPortsIndex).toLowerCase().contains(filter.toLowerCase())) {
                    port = portEntries.get(vpnPortsIndex).replace(filter + ":", "");
                    allPorts.add(port);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();


        }
        Collections.shuffle(allPorts);
        Log.d("d", "Latency_Calculation_ServiceLogData->getOvpnPorts(): affter : " + allPorts);
        return allPorts;

    }

    /**
     * Parses the PEM or base64 certificate, adds it to the LocalCertificateStore key store, and
     * saves the alias that store reports. It then resets the trusted certificate manager. Returns
     * false after logging when any of the listed exceptions occurs.
     */
    public boolean installCertificate(String ikev2_cert) {

        try {
            X509Certificate cert = parseCertificate(ikev2_cert);
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            // Loading with null stream and password initialises the store without reading from a
            // file.
            ks.load(null, null);
            ks.setCertificateEntry("", cert);

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The alias passed to setCertificateEntry is empty; the alias actually in effect
                // is read back with getCertificateAlias and saved under strong_swan_alias.
                editor.putString("strong_swan_alias", ks.getCertificateAlias(cert));
                editor.apply();
            }
            TrustedCertificateManager.getInstance().reset();
            return true;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            logMiscException(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts PEM text or bare base64. The header is removed only when a newline follows it; the
     * footer is removed either way. Returns null for null or blank input, and wraps any
     * CertificateException from the factory in a new one.
     */
    public static X509Certificate parseCertificate(String base64Cert) throws CertificateException {
        try {
            X509Certificate cert = null;
            if (base64Cert != null && !base64Cert.trim().isEmpty()) {
                base64Cert = base64Cert.replace("-----BEGIN CERTIFICATE-----\n", "").replace("-----END CERTIFICATE-----", "");
                byte[] serverCert = Base64.decode(base64Cert, Base64.DEFAULT);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                InputStream in = new ByteArrayInputStream(serverCert);
                cert = (X509Certificate) cf.generateCertificate(in);
            }

            return cert;
        } catch (CertificateException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("Service_Stopped_retry2", retryCounter + "");
        Log.d("Service_Stopped2222", "stopped");

        // super runs first, then the Flurry session opened in initServices is ended.
        super.onDestroy();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    /**
     * Records the scenario from the enqueued intent, defaulting to 1 when the extra is absent.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().get("Scenario") != null)
        {
            scenario = (Integer) intent.getExtras().get("Scenario");

        } else {
            scenario = 1;
        }
        // From Android 8 work enqueued with enqueueWork arrives here, and onStartCommand is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initServices();
        }
    }

    /**
     * Sets up logging, loads or derives the AES key, then starts the request chain for the current
     * scenario. The server list fields are created last, and they must exist before a response
     * reaches the decrypt methods, which call clear on them.
     */
    private void initServices() {
        // Flurry is configured and its session started before any callback logs an event. Uncaught
        // exceptions are captured and logging is verbose.
        new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true).withLogLevel(Log.VERBOSE).build(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);

        // Counts setup runs; only reported in logs and the final_total analytics value.
        retryCounter = retryCounter + 1;

        analytics = FirebaseAnalytics.getInstance(this);

        analytics.setAnalyticsCollectionEnabled(true);

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                vpnService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {

            }

        };

        prefs = getSharedPreferences("DATA", MODE_PRIVATE);

        if (prefs != null) {

            // null defaults here, unlike the empty defaults elsewhere, let the scenario check
            // below tell a missing value from an empty one.
            ip = prefs.getString("ip", null);
            country = prefs.getString("country", null);
            city = prefs.getString("my_public_city", null);


            encryptedKey = prefs.getString("Encrypted_Key", "");
            decryptedKey = prefs.getString("Decrypted_Key", "");

            Log.d("Decrypt_Value", "key stored: " + (decryptedKey != null && !decryptedKey.isEmpty()));

            // The key is derived only when no decrypted form is stored yet, and the result is
            // saved so later runs skip this step. If derivation throws, decryptedKey stays empty
            // and the error is logged.
            if (decryptedKey != null) {
                if (decryptedKey.isEmpty()) {
                    try {
                        decryptedKey = AesHexCipher.decrypt(encryptedKey);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putString("Decrypted_Key", decryptedKey).apply();
                        }

                    } catch (Exception e) {
                        logMiscException(e.getMessage());
                        e.printStackTrace();
                    }

                }

            }
            // Scenario 1 refreshes the public IP when ip or country is missing or empty. When both
            // are stored, it refreshes only if no tunnel interface is up and
            // VpnProfileControlActivity reports no ready connection; otherwise it just loads ad
            // IDs and requests no server list.
            if (scenario.equals(1)) {
                if (ip != null && country != null) {
                    if (ip.length() > 0 && country.length() > 0) {
                        if (isVpnConnected() == false && VpnProfileControlActivity.isVpnConnectionReady() == false) {
                            encryptedKey = prefs.getString("Encrypted_Key", "");
                            requestPublicIp();
                        } else {
                            AdsUtils.loadAdIdsFromConfig();
                        }
                    } else {
                        requestPublicIp();

                    }
                } else {
                    requestPublicIp();
                }
            }
            else
            {
                // Any other scenario skips the IP lookups and posts the stored values straight to
                // the fallback URL.
                requestServerList(this, AdConfig.nodesFallbackUrl);
            }


        } else {
            // Preferences are required; without them setup stops with an exception before the list
            // fields are created.
            throw new NullPointerException("SharedPreferences cannot be null");
        }
        Log.d("Cleared_Value", "cleaed");
        servers = new ArrayList<>();
        cachedServers = new ArrayList<>();

    }


    /**
     * Stores the scenario statically, then enqueues the intent under job id 1; the same id must be
     * used on every enqueue for this class. A null intent enqueues nothing, though scenario is
     * still set to 1.
     */
    public static void startNodeService(Context context, Intent intent) {
        if (context != null) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().get("Scenario") != null) {
                scenario = (Integer) intent.getExtras().get("Scenario");
            } else {
                scenario = 1;
            }

            if (intent != null) {
                enqueueWork(context, Latency_Calculation_Service.class, 1, intent);
            }



        }
    }

    /**
     * Returns true when an interface name contains tun, ppp or pptp. iface holds the name of the
     * most recent up interface, so a down interface is judged by that earlier name. A
     * SocketException yields false.
     */
    public static boolean isVpnConnected() {
        String iface = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        return false;
    }


    /**
     * Decodes the base64 adunits JSON and applies it to AdConfig, initialises the Facebook SDK,
     * saves every ad unit ID to ServerCache, then preloads ads. adunit_checkpoint defaults to 1
     * and ads_format is optional. Missing click, circle, timeout or full_nav and full_int fields
     * stop the method before any ID is saved.
     */
    public void applyAdConfig(String base64) {
        try {

            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            JSONObject jsonObject = new JSONObject(text);


            if (jsonObject.has("adunit_checkpoint")) {
                AdConfig.adunitCheckpoint = jsonObject.getInt("adunit_checkpoint");
            } else {
                AdConfig.adunitCheckpoint = 1;
            }
            if (jsonObject.has("ads_format")) {
                AdConfig.adsFormat = jsonObject.getInt("ads_format");
            }


            Log.d("d", "Latency_Calculation_Service->getAdUnitIDsFromServer(): " + jsonObject);

            AdConfig.clickLimit = jsonObject.getInt("adunit_click_stopCounter");
            AdConfig.circleSize = jsonObject.getInt("circle_size");
            AdConfig.clickTimeout = jsonObject.getInt("click_timeout");
            // full_nav and full_int are strings that AdsUtils.parseIntList turns into integer
            // lists.
            AdConfig.fullNav = AdsUtils.parseIntList(jsonObject.getString("full_nav"));
            AdConfig.fullInt = AdsUtils.parseIntList(jsonObject.getString("full_int"));

            try {
                // The Facebook setup has its own try, so an SDK failure does not stop the ad IDs
                // below from being saved. A missing facebook_id falls back to a fixed ID.
                String fbAppId;
                if (jsonObject.has("facebook_id")) {
                    fbAppId = jsonObject.getString("facebook_id");
                } else {
                    fbAppId = "YOUR_FACEBOOK_APP_ID";
                }


                FacebookSdk.setAutoInitEnabled(true);


                FacebookSdk.setApplicationId(fbAppId);


                FacebookSdk.fullyInitialize();


                AppEventsLogger.activateApp(getApplication());
                FacebookSdk.setIsDebugEnabled(true);

                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                Bundle bundle = new Bundle();
                bundle.putString("fb_mobile_activate_app", "");
                logger.logEvent("fb_mobile_activate_app", bundle);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("circle_size", AdConfig.circleSize + "   " + AdConfig.clickTimeout);
            String click_enabled = jsonObject.getString("adunit_allow_click");

            // Clicks are disabled only for "0" or an empty value; any other text, including
            // "false", enables them.
            if (click_enabled.equalsIgnoreCase("0") || click_enabled.equalsIgnoreCase("")) {
                AdConfig.clickEnabled = false;
            } else {
                AdConfig.clickEnabled = true;
            }


            // Some stored keys differ from the config keys: a config key with a NEW segment is
            // stored without it, so later readers use the stored name. A missing key is saved as
            // an empty string and logged through getStringValue.
            ServerCache.saveAdsString("ADMOB_AD_CONNECT_NAV_01_id", getStringValue(jsonObject, "admob_AD_NEW_CONNECT_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_CONNECT_NAV_02_id", getStringValue(jsonObject, "admob_AD_NEW_CONNECT_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_CONNECT_NAV_03_id", getStringValue(jsonObject, "admob_AD_NEW_CONNECT_NAV_03_id"));

            ServerCache.saveAdsString("ADMOB_AD_REPORT_NAV_01_id", getStringValue(jsonObject, "admob_AD_REPORT_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_REPORT_NAV_02_id", getStringValue(jsonObject, "admob_AD_REPORT_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_REPORT_NAV_03_id", getStringValue(jsonObject, "admob_AD_REPORT_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_START_NAV_01_id", getStringValue(jsonObject, "admob_AD_START_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_START_NAV_02_id", getStringValue(jsonObject, "admob_AD_START_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_START_NAV_03_id", getStringValue(jsonObject, "admob_AD_START_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_CLOSE_NAV_01_id", getStringValue(jsonObject, "admob_AD_CLOSE_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_CLOSE_NAV_02_id", getStringValue(jsonObject, "admob_AD_CLOSE_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_CLOSE_NAV_03_id", getStringValue(jsonObject, "admob_AD_CLOSE_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_HOME_NAV_01_id", getStringValue(jsonObject, "admob_AD_NEW_HOME_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_HOME_NAV_02_id", getStringValue(jsonObject, "admob_AD_NEW_HOME_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_HOME_NAV_03_id", getStringValue(jsonObject, "admob_AD_NEW_HOME_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_PROXY_NAV_01_id", getStringValue(jsonObject, "admob_AD_PROXY_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_PROXY_NAV_02_id", getStringValue(jsonObject, "admob_AD_PROXY_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_PROXY_NAV_03_id", getStringValue(jsonObject, "admob_AD_PROXY_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_CHANGE_NAV_01_id", getStringValue(jsonObject, "admob_AD_NEW_CHANGE_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_CHANGE_NAV_02_id", getStringValue(jsonObject, "admob_AD_NEW_CHANGE_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_CHANGE_NAV_03_id", getStringValue(jsonObject, "admob_AD_NEW_CHANGE_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_01_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_02_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_03_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_01_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_02_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_ACCOUNT_NAV_03_id", getStringValue(jsonObject, "admob_AD_ACCOUNT_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_RATE_NAV_01_id", getStringValue(jsonObject, "admob_AD_RATE_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_RATE_NAV_02_id", getStringValue(jsonObject, "admob_AD_RATE_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_RATE_NAV_03_id", getStringValue(jsonObject, "admob_AD_RATE_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_SETTING_NAV_01_id", getStringValue(jsonObject, "admob_AD_SETTING_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_SETTING_NAV_02_id", getStringValue(jsonObject, "admob_AD_SETTING_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_SETTING_NAV_03_id", getStringValue(jsonObject, "admob_AD_SETTING_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_ABOUTUS_NAV_01_id", getStringValue(jsonObject, "admob_AD_ABOUTUS_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_ABOUTUS_NAV_02_id", getStringValue(jsonObject, "admob_AD_ABOUTUS_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_ABOUTUS_NAV_03_id", getStringValue(jsonObject, "admob_AD_ABOUTUS_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_MAP_NAV_01_id", getStringValue(jsonObject, "admob_AD_MAP_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_MAP_NAV_02_id", getStringValue(jsonObject, "admob_AD_MAP_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_MAP_NAV_03_id", getStringValue(jsonObject, "admob_AD_MAP_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_FAQ_NAV_01_id", getStringValue(jsonObject, "admob_AD_FAQ_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_FAQ_NAV_02_id", getStringValue(jsonObject, "admob_AD_FAQ_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_FAQ_NAV_03_id", getStringValue(jsonObject, "admob_AD_FAQ_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_NAV_01_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_NAV_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_NAV_02_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_NAV_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_NAV_03_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_NAV_03_id"));


            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_INT_01_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_INT_01_id"));
            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_INT_02_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_INT_02_id"));
            ServerCache.saveAdsString("ADMOB_AD_FULLSCREEN_INT_03_id", getStringValue(jsonObject, "admob_AD_NEW_FULLSCREEN_INT_03_id"));

            // Runs only after every ID has been saved, so ad loading sees the new values.
            AdsUtils.loadAdIdsFromConfig();
            AdCacheHolder.getInstance().preloadAds();
            OnScreenAdCache.getInstance().loadAll();

            Log.d("d", "Latency_Calculation_ServiceLogData--->getAdUnitIDsFromServer: all ad ids set without exception");

            AdsUtils.logServerAds(jsonObject);
        } catch (Exception e) {
            Log.e("d", "Latency_Calculation_Service->getAdUnitIDsFromServer(): ERROR\n" + Log.getStackTraceString(e));
            logMiscException(e.getMessage());
        }

        // Outside the try, so the current config is logged even when applying it failed partway.
        AdsUtils.logAllConfig();
    }

    /**
     * Returns the string under key, or an empty string with a logged error when the key is
     * missing. This lets one absent ad ID be skipped without aborting applyAdConfig.
     */
    public String getStringValue(JSONObject mainJsonObject, String key) {

        try {
            return mainJsonObject.getString(key);
        } catch (JSONException e) {
            Log.e("d", "Latency_Calculation_Service->getValue(): ERROR\n" + Log.getStackTraceString(e));
            logMiscException(e.getMessage());
            return "";
        }
    }

    /**
     * Returns the int under key, or 0 with a logged error when the key is missing or not numeric.
     */
    public int getIntValue(JSONObject mainJsonObject, String key) {

        try {
            return mainJsonObject.getInt(key);
        } catch (JSONException e) {
            Log.e("d", "Latency_Calculation_Service->getValue(): ERROR\n" + Log.getStackTraceString(e));
            logMiscException(e.getMessage());
            return 0;
        }
    }


    /**
     * Keeps the first server with the lowest load below 10000; ties go to the earlier server.
     * Example: loads 40, 25, 25 pick the second. If no load is under 10000, bestServer keeps its
     * latency-based value.
     */
    public void pickLowestLoadServer() {
        if (servers != null && servers.size() > 0) {
            int lowestLoad = 10000;
            for (Response_Pojo server : servers) {
                if (server.getLoad() < lowestLoad) {
                    lowestLoad = server.getLoad();
                    bestServer = server;
                }

            }

        }
    }

    /**
     * Premium counterpart of pickLowestLoadServer, with the same ceiling and tie rule, writing
     * bestPremiumServer.
     */
    public void pickLowestLoadPremiumServer() {
        if (premiumServers != null && premiumServers.size() > 0) {
            int lowestLoad = 10000;
            for (Premium_Servers server : premiumServers) {
                if (server.getLoad() < lowestLoad) {
                    lowestLoad = server.getLoad();
                    bestPremiumServer = server;

                }
            }
        }
    }

    /**
     * First of three public IP lookups. On error, onIpLookupError tries a second service, then a
     * third; a success from any of them goes on to requestCountryLookup. Each uses a 3000 ms
     * timeout with three retries and multiplier 1.
     */
    public void requestPublicIp() {
        String url = AdConfig.host("http://checkip.amazonaws.com/");
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, this::onPublicIpReceived,
                this::onIpLookupError);
        requestQueue.add(request);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1));
    }

    /**
     * Stores the raw response text as ip and then looks up country and city for it. No editor
     * means no lookup.
     */
    private void onPublicIpReceived(String response) {
        if (response != null) {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("ip", response);
                    editor.apply();
                    requestCountryLookup(response);
                }
            }
        }
    }

    /**
     * Moves to the second IP lookup service.
     */
    private void onIpLookupError(VolleyError error) {
        requestIpinfo();
    }

    private void requestIpinfo() {
        String url = AdConfig.host("https://ipinfo.io/ip");
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, this::onIpinfoReceived,
                this::onIpinfoError);
        requestQueue.add(request);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1));
    }

    private void onIpinfoReceived(String response) {
        if (response != null) {
            Log.d("https://ipinfo.io/ip", response);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("ip", response);
                    editor.apply();
                    requestCountryLookup(response);
                }
            }
        }
    }

    /**
     * Moves to the third IP lookup service.
     */
    private void onIpinfoError(VolleyError error) {
        requestWhatIsMyIp();
    }

    private void requestWhatIsMyIp() {
        String url = AdConfig.host("http://whatismyip.akamai.com/");
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, this::onWhatIsMyIpReceived,
                this::onWhatIsMyIpError);
        requestQueue.add(request);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1));
    }

    private void onWhatIsMyIpReceived(String response) {
        if (response != null) {
            Log.d("whatismyip.akamai.com/", response);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("ip", response);
                    editor.apply();
                    requestCountryLookup(response);
                }
            }
        }
    }

    /**
     * End of the IP chain. Only the error is logged; no country lookup or nodes request follows.
     */
    private void onWhatIsMyIpError(VolleyError error) {
        logMiscException(error.getMessage());
    }

    /**
     * Uses the shared VolleySingleton queue, unlike the other requests here, which create their
     * own. The IP is appended to the request path.
     */
    private void requestCountryLookup(String ip) {
        String url = AdConfig.host("http://ip-api.com/json/" + ip);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                this::onCountryLookupResponse,
                this::onCountryLookupError);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * country and city are both required; a missing one lands in the catch and nothing is saved.
     * An empty country, or one containing null, is stored as country_default, and the chain stops
     * there without requesting nodes.
     */
    private void onCountryLookupResponse(JSONObject jsonObject) {
        try {
            // The response is copied into a new JSONObject through its string form before the
            // fields are read.
            JSONObject jso = new JSONObject(jsonObject + "");
            country = jso.getString("country");
            city = jso.getString("city");
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    if (country.equals("") == true || country.contains("null") == true) {
                        editor.putString("country", "country_default");
                        editor.putString("my_public_city", city);
                        editor.apply();
                    } else {
                        editor.putString("country", country);
                        editor.putString("my_public_city", city);
                        editor.apply();
                        Log.d("sssssss", country + "   " + city);
                        // Only a real country continues to requestNodes, which reads these values
                        // back from preferences.
                        requestNodes(this);

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCountryLookupError(VolleyError error) {
        logMiscException(error.getMessage());
    }

    /**
     * Reports a free-text error to Firebase, when initialised, and to Flurry. Each part has its
     * own try, so a failure in one does not stop the other, and this method never throws.
     */
    public void logMiscException(String msg) {

        try {
            requestBundle = new Bundle();
            requestBundle.putString("miscellaneous_exc_latency_Screen", "" + msg);
            if (analytics != null) {
                if (requestBundle != null) {
                    analytics.logEvent("miscellaneous_exc_latency_Screen", requestBundle);
                    analytics.setUserProperty("miscellaneous_exc_latency_Screen", "0");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<>();
            logs.put("miscellaneous_exc_latency_Screen", msg);
            FlurryAgent.logEvent("miscellaneous_exc_latency_Screen", logs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flurry-only report for certificate problems; failures are swallowed.
     */
    public void logCertException(String msg) {

        try {

            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<>();
            logs.put("mis_exception_cert_val", msg);
            FlurryAgent.logEvent("mis_exception_cert_val", logs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flurry-only report for errors while logging the cached server list with its certificate.
     */
    public void logServerListCertException(String msg) {

        try {

            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<>();
            logs.put("miscellaneous_exc_server_list_cert", msg);
            FlurryAgent.logEvent("miscellaneous_exc_server_list_cert", logs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a failed nodes request to Firebase and Flurry. analytics is used without a null check,
     * so this must run after initServices. Both callers wrap it in try, so a failure here does not
     * stop the next fallback request.
     */
    private void logNodesFailure(String serverUrl, String appStatus) {
        formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        Log.d("retry_counter_value", "printFirebaseLog: " + retryCounter);
        Log.d("Formatted_Time", formattedTime);
        requestBundle = new Bundle();

        if (formattedTime.equals("") == true || formattedTime.contains("null") == true) {
            requestBundle.putString("timestamp", "default_date");
        } else {
            requestBundle.putString("timestamp", formattedTime);
        }
        if (ip.equals("") == true || ip.contains("null") == true) {
            requestBundle.putString("ip", "default_ip");
        } else {
            requestBundle.putString("ip", ip);
        }
        if (country.equals("") == true || country.contains("null") == true) {
            requestBundle.putString("country", "N/A");
        } else {
            requestBundle.putString("country", country);
        }

        requestBundle.putString("package", "com.example.tunnelapp");
        requestBundle.putString("app_status", appStatus);
        requestBundle.putString("message", appStatus + " " + retryCounter);
        requestBundle.putString("server", serverUrl);

        if (requestBundle != null) {
            analytics.logEvent("request_nodes", requestBundle);
            analytics.setUserProperty("nodes_connection", "0");
        }
        try {
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<>();

            formattedTime = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + "  " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            logs.put("timestamp", formattedTime);
            if (ip.equals("") == true || ip.contains("null") == true) {
                logs.put("ip", "default_ip");
            } else {
                logs.put("ip", ip);
            }
            if (country.equals("") == true || country.contains("null") == true) {
                logs.put("country", "N/A");
            } else {
                logs.put("country", country);
            }

            logs.put("pkg", "com.example.tunnelapp");
            logs.put("application_status", "fail" + apiAttempt);
            logs.put("msg", appStatus + " " + retryCounter);
            logs.put("server_name", serverUrl);

            FlurryAgent.logEvent("request_node", logs, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the text parses as either a JSON object or a JSON array. A failure is
     * logged only when both parses fail.
     */
    public boolean isValidJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                logMiscException(ex1.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Firebase-only report used when a best server was expected from cached data but none was
     * chosen.
     */
    public void logBestServerException(String msg) {

        try {
            requestBundle = new Bundle();
            requestBundle.putString("null_exception_best_Server_calculation", "" + msg);
            if (analytics != null) {
                if (requestBundle != null) {
                    analytics.logEvent("null_exception_best_Server_calculation", requestBundle);
                    analytics.setUserProperty("null_exc_best_Server", "0");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    String premiumStatus;
    /**
     * Fields reused as per-entry holders during parsing, not results in their own right.
     */
    JSONObject serverJson;
    JSONObject premiumServerJson;
    public static int serverIndex;

    /**
     * Measures every free server concurrently, then, on the main thread, chooses and caches the
     * best, broadcasts the result and stops the service. Pool size is half the list size for more
     * than two servers, otherwise 2, capped at 100: 1 server gives 2 threads, 3 give 1, 250 give
     * 100.
     */
    void pingFreeServers(String connectStatus) {
        int poolSize = servers.size() > 2 ? servers.size() / 2 : 2;
        if (poolSize >= 100) {
            poolSize = 100;
        }

        ExecutorService executorService = Executors.newFixedThreadPool(poolSize);

        Latency_Calculation_Service service = this;

        // flatMap runs one ping per server on the pool, and results are observed on the main
        // thread. onNext does nothing because measureLatency already updates the best server as
        // each ping finishes.
        Observable.fromIterable(servers).flatMap(server -> createPingObservable(executorService, server)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response_Pojo>() {
            private long startTime;

            @Override
            public void onNext(Response_Pojo pingResults) {

            }

            @Override
            public void onSubscribe(Disposable d) {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onError(Throwable e) {

                if (executorService != null) {
                    executorService.shutdown();
                }
            }

            @Override
            public void onComplete() {
                long endTime = System.currentTimeMillis();
                Log.d("PingSpeed", "onComplete: " + (System.currentTimeMillis() - startTime));
                if (executorService != null) {
                    executorService.shutdown();
                }
                // Selection runs before caching and broadcasting, so both see the final bestServer
                // and the latency values written during pinging.
                chooseBestServer(connectStatus);
                service.cacheServerList();
                long bestServerSavedTime = System.currentTimeMillis();

                Log.d("PingSpeed", ":pingSpeedTime " + (endTime - startTime));
                Log.d("PingSpeed", ":bestServerSavedTime " + (bestServerSavedTime - (endTime - startTime)));

                Intent intent = new Intent("Free_Fragment_Servers");
                // Response_Pojo is Parcelable, as putParcelableArrayListExtra requires. bestServer
                // may be null here if no ping set it and selection kept it null.
                intent.putExtra("bestServer", bestServer);
                intent.putParcelableArrayListExtra("allServers", servers);
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                // The service stops itself once the results are published. The premium handler
                // does the same when it completes.
                stopService(new Intent(service, Latency_Calculation_Service.class));

            }
        });

    }

    /**
     * Wraps one latency measurement to run on the given pool. A 15-second timeout is added only
     * when a global RxJava error handler is installed; without one a slow server is waited for
     * indefinitely.
     */
    private ObservableSource<Response_Pojo> createPingObservable(ExecutorService executorService, Response_Pojo server) {
        Observable<Response_Pojo> observable = Observable.fromCallable(() -> measureLatency(server)).subscribeOn(Schedulers.from(executorService));

        if (io.reactivex.plugins.RxJavaPlugins.getErrorHandler() != null) {
            return observable.timeout(15, TimeUnit.SECONDS);
        } else {
            return observable;
        }
    }

    /**
     * Measures one server, stores the result as text, and keeps the fastest server seen. Example:
     * a measurement of 83.7 is truncated to "83 ms".
     */
    private Response_Pojo measureLatency(Response_Pojo server) {
        float latency = LatencyMeter.measure(server);
        server.latency_value = String.valueOf((int) latency).concat(" ms");


        // Pings run on several pool threads, so the compare-and-set on bestLatency and bestServer
        // is done under the service's lock to keep the pair consistent.
        synchronized (this) {
            if (latency < bestLatency) {
                bestLatency = latency;
                bestServer = server;
            }
        }

        return server;
    }

    /**
     * Premium counterpart of pingFreeServers, with the same pool sizing. It broadcasts on its own
     * action and also stops the service when done.
     */
    void pingPremiumServers(String connectStatus) {

        int poolSize = premiumServers.size() > 2 ? premiumServers.size() / 2 : 2;
        if (poolSize >= 100) {
            poolSize = 100;
        }

        ExecutorService executorService = Executors.newFixedThreadPool(poolSize);

        Observable.fromIterable(premiumServers).flatMap(server -> createPingObservable(executorService, server)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Premium_Servers>() {
            private long startTime;

            @Override
            public void onNext(Premium_Servers pingResults) {

            }

            @Override
            public void onSubscribe(Disposable d) {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onError(Throwable e) {

                if (executorService != null) {
                    executorService.shutdown();
                }
            }

            @Override
            public void onComplete() {
                long endTime = System.currentTimeMillis();

                Log.d("PingSpeed_PREMIUM", "onComplete: " + (System.currentTimeMillis() - startTime));
                if (executorService != null) {
                    executorService.shutdown();
                }

                long bestServerSavedTime = System.currentTimeMillis();

                Log.d("PingSpeed_PREMIUM", ":pingSpeedTime_premium " + (endTime - startTime) + "  " + bestServerSavedTime);

                // Unlike the free path, the list is cached before the best server is chosen.
                // Either way the cached JSON includes the latency values set during pinging.
                Latency_Calculation_Service.this.cachePremiumServerList();
                chooseBestPremiumServer(connectStatus);

                Intent intent = new Intent("Premium_Fragment_Servers");
                // The best server extra is added only when one exists; receivers must handle its
                // absence.
                if (bestPremiumServer != null) {
                    intent.putExtra("bestServer_premium", bestPremiumServer);
                }
                intent.putParcelableArrayListExtra("allServers_premium", premiumServers);
                LocalBroadcastManager.getInstance(Latency_Calculation_Service.this).sendBroadcast(intent);
                stopService(new Intent(Latency_Calculation_Service.this, Latency_Calculation_Service.class));


            }
        });

    }

    /**
     * Premium counterpart of the free createPingObservable, with the same conditional 15-second
     * timeout.
     */
    private ObservableSource<Premium_Servers> createPingObservable(ExecutorService executorService, Premium_Servers server) {
        Observable<Premium_Servers> observable = Observable.fromCallable(() -> measureLatency(server)).subscribeOn(Schedulers.from(executorService));

        if (io.reactivex.plugins.RxJavaPlugins.getErrorHandler() != null) {
            return observable.timeout(15, TimeUnit.SECONDS);
        } else {
            return observable;
        }
    }

    /**
     * Premium counterpart of the free measureLatency: stores the latency text and, under the lock,
     * keeps the fastest premium server.
     */
    private Premium_Servers measureLatency(Premium_Servers server) {
        float latency = LatencyMeter.measure(server);
        server.latency_value = String.valueOf((int) latency).concat(" ms");


        if (String.valueOf((int) latency) != null && !String.valueOf((int) latency).isEmpty()) {
            synchronized (this) {
                if (latency < bestPremiumLatency) {
                    bestPremiumLatency = latency;
                    bestPremiumServer = server;
                }
            }

        } else {

            Log.d("ping_found_null", "ping_null");
            if (premiumServers != null) {
                if (premiumServers.isEmpty() == false) {

                    bestPremiumServer = premiumServers.get(0);
                }
            }
        }

        return server;
    }

    /**
     * Premium counterpart of chooseBestServer, saving to the premium key in ServerCache under the
     * same status rules.
     */
    private void chooseBestPremiumServer(String connectStatus) {

        if (connectStatus == null || bestPremiumServer == null) {
            if (ServerCache.getCachedPremiumServers() == null) {
                if (ServerCache.getBestPremiumServer() == null) {
                    logApiNotHit("Api Not Called");
                } else {
                    logBestServerException("best_selection_null_premium");
                }


            }
        } else {
            if (connectStatus.equalsIgnoreCase("1")) {
                ServerCache.saveObject(ServerCache.bestPremiumServerKey, bestPremiumServer);
                logCountryMismatch("Country Doesn't match with the Server Country List");

            } else if (connectStatus.equalsIgnoreCase("2")) {

                int bestIndex = findBestPremiumServerIndex(premiumServers);
                if (bestIndex == -1) {
                    ServerCache.saveObject(ServerCache.bestPremiumServerKey, bestPremiumServer);
                    logCountryMismatch("Country Doesn't match with the Server Country List");

                } else {
                    bestPremiumServer = premiumServers.get(findBestPremiumServerIndex(premiumServers));

                    if (bestPremiumServer != null) {

                        ServerCache.saveObject(ServerCache.bestPremiumServerKey, bestPremiumServer);

                        Log.d("Best_Server_Premium", bestPremiumServer.getCountry() + "   " + bestPremiumServer.getLatency_value() + "    " + bestPremiumServer.getServer_ip());


                    }

                }


            } else {

                pickLowestLoadPremiumServer();

                ServerCache.saveObject(ServerCache.bestPremiumServerKey, bestPremiumServer);

            }
        }
    }


    /**
     * Saves the chosen free server to ServerCache according to connect status. "1" keeps the
     * lowest-latency server. "2" prefers the fastest server in connectCountries, falling back to
     * the latency-best server with a logged mismatch. Any other value prefers the lowest load.
     */
    private void chooseBestServer(String connectStatus) {

        // With no status or no measured best, nothing is saved. Whether the case is logged as an
        // uncalled API or a null selection depends on what ServerCache already holds.
        if (connectStatus == null || bestServer == null) {
            if (ServerCache.getCachedServers() == null) {
                if (ServerCache.getBestServer() == null) {
                    logApiNotHit("Api Not Called");
                } else {

                    logBestServerException("best_selection_null");
                }

            }
        } else {
            if (connectStatus.equalsIgnoreCase("1")) {
                // Status 1 always logs the country-mismatch event, even though no country check is
                // made on this branch.
                ServerCache.saveObject(ServerCache.bestServerKey, bestServer);
                logCountryMismatch("Country Doesn't match with the Server Country List");

            } else if (connectStatus.equalsIgnoreCase("2")) {

                int bestIndex = findBestServerIndex(servers);

                if (bestIndex == -1) {
                    ServerCache.saveObject(ServerCache.bestServerKey, bestServer);
                    logCountryMismatch("Country Doesn't match with the Server Country List");

                } else {
                    bestServer = servers.get(findBestServerIndex(servers));

                    if (bestServer != null) {

                        ServerCache.saveObject(ServerCache.bestServerKey, bestServer);

                        Log.d("Best_Server", bestServer.getCountry() + "   " + bestServer.getLatency_value() + "    " + bestServer.getServer_ip());
                    }

                }
            } else {
                // The lowest-load server replaces the latency-best one unless every load is 10000
                // or more.
                pickLowestLoadServer();

                ServerCache.saveObject(ServerCache.bestServerKey, bestServer);

            }
        }
    }

    /**
     * Sends the same message to Firebase, when initialised, and to Flurry, each in its own try.
     */
    private void logCountryMismatch(String message) {
        try {
            requestBundle = new Bundle();
            requestBundle.putString("country_not_match", "" + message);
            if (analytics != null) {
                if (requestBundle != null) {
                    analytics.logEvent("country_not_match", requestBundle);
                    analytics.setUserProperty("country_not_match", "0");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> logs = new HashMap<>();

            logs.put("country_not_match", message);

            FlurryAgent.logEvent("country_not_match", logs);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 when connectCountries is null, or when it is non-empty but no server matches.
     * Otherwise it returns the index of the lowest parsed latency among matching servers. If
     * connectCountries is empty it also returns -1, since bestIndex was reset. Example: allowed US
     * and DE, servers FR 20 ms, US 90 ms, DE 40 ms give index 2.
     */
    public int findBestServerIndex(ArrayList<Response_Pojo> servers) {
        bestIndex = -1;
        if (connectCountries != null) {
            if (connectCountries.size() != 0) {

                for (int i = 0; i < servers.size(); i++) {

                    // Server countries are upper-cased but list entries are not, so a lower-case
                    // entry such as "us" never matches.
                    if (connectCountries.contains(servers.get(i).getCountry().toUpperCase())) {
                        bestIndex = i;
                        break;
                    }
                }
                if (bestIndex != -1) {

                    for (int j = 0; j < servers.size(); j++) {

                        int latency_j = parseLatency(servers.get(j).getLatency_value());

                        // The current best's latency is re-read on every step. If it parses to -1,
                        // no later server can beat it, because latency_j must be strictly lower.
                        int latency_bestIndex = parseLatency(servers.get(bestIndex).getLatency_value());

                        if (connectCountries.contains(servers.get(j).getCountry().toUpperCase())) {
                            if (latency_j != -1) {
                                if (latency_j < latency_bestIndex) {

                                    bestIndex = j;
                                }

                            }

                        }
                    }
                } else {
                    return -1;
                }


            }
        }
        return bestIndex;
    }

    /**
     * Turns a value such as "83 ms" into 83 by trimming and removing "ms" and spaces. Returns -1
     * for exactly "0", for null and for unparseable text, logging the last two. "0 ms" parses to 0
     * and so ranks as fastest.
     */
    public int parseLatency(String latency_value) {
        try {
            if (!latency_value.equals("0")) {
                int latency_j = Integer.parseInt(latency_value.trim().replaceAll("ms", "").replaceAll(" ", ""));

                Log.d("latencyVlaues", "getLatency_valueInt: int = " + Integer.parseInt(latency_value.trim().replaceAll("ms", "").replaceAll(" ", "")));
                return latency_j;
            } else {

                return -1;
            }

        } catch (Exception e) {
            logMiscException(e.getMessage());

            return -1;
        }


    }

    /**
     * Premium counterpart of findBestServerIndex, with the same matching, upper-casing and tie
     * rules.
     */
    public int findBestPremiumServerIndex(ArrayList<Premium_Servers> servers) {
        bestIndex = -1;
        if (connectCountries != null) {
            if (connectCountries.size() != 0) {

                for (int i = 0; i < servers.size(); i++) {

                    if (connectCountries.contains(servers.get(i).getCountry().toUpperCase())) {
                        bestIndex = i;
                        break;
                    }
                }
                if (bestIndex != -1) {

                    for (int j = 0; j < servers.size(); j++) {

                        int latency_j = parsePremiumLatency(servers.get(j).getLatency_value());

                        int latency_bestIndex = parsePremiumLatency(servers.get(bestIndex).getLatency_value());

                        if (connectCountries.contains(servers.get(j).getCountry().toUpperCase())) {
                            if (latency_j != -1) {
                                if (latency_j < latency_bestIndex) {

                                    bestIndex = j;
                                }

                            }

                        }
                    }
                } else {
                    return -1;
                }


            }
        }
        return bestIndex;
    }

    /**
     * Premium counterpart of parseLatency, with the same parsing and -1 cases.
     */
    public int parsePremiumLatency(String latency_value) {
        try {
            if (!latency_value.equals("0")) {
                int latency_j = Integer.parseInt(latency_value.trim().replaceAll("ms", "").replaceAll(" ", ""));

                Log.d("latencyVlaues", "getLatency_valueInt: int = " + Integer.parseInt(latency_value.trim().replaceAll("ms", "").replaceAll(" ", "")));
                return latency_j;
            } else {

                return -1;
            }

        } catch (Exception e) {
            logMiscException(e.getMessage());
            return -1;
        }


    }

    /**
     * Firebase-only report used when no best server exists and ServerCache holds neither a cached
     * list nor a best server.
     */
    public void logApiNotHit(String message) {
        try {
            requestBundle = new Bundle();
            requestBundle.putString("null_exc_api_not_hit", "" + message);
            if (analytics != null) {
                if (requestBundle != null) {
                    analytics.logEvent("null_exc_api_not_hit", requestBundle);
                    analytics.setUserProperty("null_exc_api_not_hit", "0");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises the free list with Gson and saves it under My_Cache_List when the result parses
     * as JSON. The full JSON is also sent to Flurry, together with vpnCertificate when that is
     * set.
     */
    private void cacheServerList() {

        Gson gson = new Gson();

        // Gson writes an empty list as [], which is valid JSON, so an empty list is still saved
        // and replaces the earlier cache.
        String serverListJson = gson.toJson(servers);


        if (serverListJson != null) {
            if (serverListJson.equals("") == false) {
                Log.d("JSON_VLUE", serverListJson);
                if (!serverListJson.isEmpty()) {

                    if (isValidJson(serverListJson)) {
                        ServerCache.saveString("My_Cache_List", serverListJson);
                        FlurryAgent.setVersionName("1.2.6");

                        Map<String, String> successLogs = new HashMap<>();

                        successLogs.put("success_response_api_json", serverListJson.length() + "   " + serverListJson);
                        if (!successLogs.isEmpty()) {
                            FlurryAgent.logEvent("success_response_api_json", successLogs);
                        }

                        Log.d("All_Vals", serverListJson.length() + "   " + vpnCertificate);
                        // Certificate logging has its own try, reported through
                        // logServerListCertException, so it cannot undo the save above.
                        try {
                            FlurryAgent.setVersionName("1.2.6");

                            Map<String, String> logs = new HashMap<>();

                            if (Latency_Calculation_Service.vpnCertificate != null) {
                                logs.put("server_list_Cert", serverListJson.length() + "   " + Latency_Calculation_Service.vpnCertificate);
                            }
                            if (!logs.isEmpty()) {
                                FlurryAgent.logEvent("server_list_Cert", logs);
                            }

                        } catch (Exception e1) {

                            logServerListCertException(e1.getMessage());
                        }


                    } else {
                        FlurryAgent.setVersionName("1.2.6");

                        Map<String, String> errorLogs = new HashMap<>();

                        errorLogs.put("error_response_api_json", serverListJson.length() + "   " + serverListJson);
                        if (!errorLogs.isEmpty()) {
                            FlurryAgent.logEvent("error_response_api_json", errorLogs);
                        }


                    }
                }
            }
        }


    }

    /**
     * Saves the premium list under My_Cache_List_Premium only when it is non-empty, so an empty
     * parse leaves the earlier premium cache in place.
     */
    private void cachePremiumServerList() {

        if (premiumServers != null) {
            if (premiumServers.size() > 0) {

                Gson gson = new Gson();
                String cachedList = gson.toJson(premiumServers);
                if (cachedList != null) {
                    if (cachedList.equals("") == false) {
                        if (!cachedList.isEmpty()) {

                            if (isValidJson(cachedList)) {
                                ServerCache.saveString("My_Cache_List_Premium", cachedList);
                                FlurryAgent.setVersionName("1.2.6");

                                Map<String, String> successLogs = new HashMap<>();

                                successLogs.put("success_response_json_premium", cachedList.length() + "   " + cachedList);
                                if (!successLogs.isEmpty()) {
                                    FlurryAgent.logEvent("success_response_json_premium", successLogs);
                                }


                            } else {
                                FlurryAgent.setVersionName("1.2.6");

                                Map<String, String> errorLogs = new HashMap<>();

                                errorLogs.put("error_response_api_json", cachedList.length() + "   " + cachedList);
                                if (!errorLogs.isEmpty()) {
                                    FlurryAgent.logEvent("error_response_api_json", errorLogs);
                                }


                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Required by VpnStateService.VpnStateListener; state changes are ignored.
     */
    @Override
    public void stateChanged() {
    }
}
