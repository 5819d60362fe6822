/*
 * An activity that shows where the network address in use appears to be located, by asking a
 * geolocation web service and plotting the answer on a Google map. onCreate picks two candidate
 * addresses: serverIp from the server cache, chosen by payment and VPN state, and ipAddress from
 * the "ip" preference. It then requests the map, and onMapReady passes it to fetchLocation, which
 * the refresh button also reaches once the map exists. fetchLocation picks an address by VPN
 * state, sends a Volley GET, and fills the labels, camera and circle from the JSON reply. A
 * two-hour idle timer, reset on every user interaction, finishes the task. onPause does the same
 * when another package's activity is on top.
 */
package com.velvotor.matrixvpn.Location_Feature;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvotor.matrixvpn.Ads_Module.AdPlacement;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.My_Base_Activity;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.VolleySingleton;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;

import de.blinkt.openvpn.core.VpnStatus;

import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the map callback, the class implements the Play services connection callbacks, but both
 * of those methods are empty here. The shared state is the map reference, the two candidate
 * addresses and the labels written by each successful lookup.
 */
public class Location_Screen extends  My_Base_Activity  implements GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs. refreshLocation returns without doing anything while it is
     * null, so taps on refresh before the map loads are ignored.
     */
    protected GoogleMap googleMap;
    ImageView backButton;
    LocationGooglePlayServicesWithFallbackProvider locationProvider;

    /**
     * Written by the response handlers in fetchLocation. localIpText shows the address being
     * queried, set before the request is sent.
     */
    TextView latText , longText, cityText,regionText,countryText, postalText,localIpText;
    ImageView refreshButton;
    /**
     * Created in onCreate. startIdleTimer and stopIdleTimer check it for null, so calling them
     * before onCreate sets it does nothing.
     */
    Handler handler;
    /**
     * Posted by startIdleTimer and removed by stopIdleTimer. The same instance must be used for
     * both so that removeCallbacks matches the pending post.
     */
    Runnable idleTimeoutTask;

    /**
     * Read from the "is_payment_status" preference, defaulting to false, and read again in
     * onResume. It only steers which cached server onCreate reads. The ad decisions call
     * AdsUtils.isPaymentDone() instead.
     */
    boolean isPaymentDone;
    SharedPreferences prefs;

    LatLng currentLatLng ;

    /**
     * Filled in onCreate from whichever cached server the payment and VPN checks select. It stays
     * null if no server is cached or the lookup throws.
     */
    String cityName ;
    /**
     * The address queried when a VPN connection is ready, or when a tunnel interface is up and the
     * VPN status reports active.
     */
    String serverIp ;
    /**
     * The address from the "ip" preference, or "" when the key is absent. It is queried when
     * neither VPN condition for serverIp holds.
     */
    String ipAddress ;

    /**
     * Lifecycle methods dismiss it and clear the reference when it is showing. Each lookup in
     * fetchLocation builds its own local dialog instead, so those dialogs are not reached by the
     * lifecycle code.
     */
    Dialog progressDialog;
    ProgressBar progressBar;

    /**
     * A new Bundle is assigned on each logException call, so this field only holds the most recent
     * event parameters.
     */
    Bundle bundle;
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Only created by loadNativeAd, which runs when AdsUtils.isPaymentDone() is false. onResume
     * uses it under the same condition.
     */
    com.velvotor.matrixvpn.Ads_Module.NativeAdPresenter adLoader;
    MaterialCardView nativeAdCard;


    /**
     * Sets up the layout, ads, analytics and idle timer, resolves the two candidate addresses,
     * wires the buttons, and ends by requesting the map. The map request must come last, because
     * onMapReady can call fetchLocation, which writes to the text views found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_feature);
        // Locks the screen to portrait, so rotation does not recreate the activity and start
        // another lookup.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Load native ad if user didn't pay
        if (!AdsUtils.isPaymentDone()) {
            // Must run after setContentView, because loadNativeAd finds the ad card view in this
            // layout.
            loadNativeAd();
        }

        // Firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Turns on Firebase event collection, so the events sent from logException are recorded.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // Flurry analytics
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withLogLevel(Log.VERBOSE);
        // The Flurry agent has to be built before the session starts and before logException sends
        // Flurry events. Verbose logging and uncaught-exception capture are switched on here.
        flurryBuilder.build(this, "FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);


        // The no-argument Handler binds to the looper of the calling thread. That is the main
        // thread in onCreate, so the idle task runs on the UI thread.
        handler = new Handler();
        idleTimeoutTask = this::recreateOnIdle;

        // The countdown starts at screen creation, and onUserInteraction resets it on every touch
        // or key.
        startIdleTimer();

        // "DATA" is the same preference file the button handlers write "Counter_Value" into.
        prefs = getSharedPreferences("DATA", MODE_PRIVATE);
        isPaymentDone = prefs.getBoolean("is_payment_status",false);
        progressDialog = new Dialog(Location_Screen.this);

        // Paid users with Home_Screen.isVpnEnabled read the best premium server. Every other case,
        // paid or not, reads the best regular server, so both else paths below do the same lookup.
        if (isPaymentDone){


            if (Home_Screen.isVpnEnabled) {
                try {
                    // getBestPremiumServer() is called again for each field, so city and IP come
                    // from whatever the cache returns at each call.
                    if (com.velvotor.servers.ServerCache.getBestPremiumServer() != null) {
                        cityName = com.velvotor.servers.ServerCache.getBestPremiumServer().getCity();
                        serverIp = com.velvotor.servers.ServerCache.getBestPremiumServer().getServer_ip();
                        if (cityName != null && serverIp != null) {
                            Log.d("best_Server_city_ip_pre", cityName + "   " + serverIp);
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }else {


                try {
                    if (com.velvotor.servers.ServerCache.getBestServer()!=null) {
                        cityName = com.velvotor.servers.ServerCache.getBestServer().getCity();
                        serverIp = com.velvotor.servers.ServerCache.getBestServer().getServer_ip();
                        if (cityName!=null){
                            Log.d("best_Server_city", cityName);
                        }
                        if (serverIp!=null){
                            Log.d("server_ip", serverIp);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }else{



            try {
                if (com.velvotor.servers.ServerCache.getBestServer()!=null) {
                    cityName = com.velvotor.servers.ServerCache.getBestServer().getCity();
                    serverIp = com.velvotor.servers.ServerCache.getBestServer().getServer_ip();
                    if (cityName!=null){
                        Log.d("best_Server_city", cityName);
                    }
                    if (serverIp!=null){
                        Log.d("server_ip", serverIp);

                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
            if (prefs!=null){


                // A missing key gives "", which is then appended to the service URL as-is by the
                // branches of fetchLocation that use ipAddress.
                ipAddress =  prefs.getString("ip","");
                if (ipAddress!=null){
                    if (!ipAddress.equals("")){
                        Log.d("Ips_location", ipAddress);
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }




        backButton = findViewById(R.id.backbtn_location);
        refreshButton = findViewById(R.id.location_refresh_btn);


        // The back button counts as an ad click for the shared counter, then leaves the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // AdConfig.clickCounter is a static counter shared with other screens. Each tap
                // increments it and persists the new value under "Counter_Value" with apply(),
                // which writes asynchronously.
                AdConfig.clickCounter++;
                getSharedPreferences(
                        "DATA", MODE_PRIVATE).edit().putInt("Counter_Value",
                        AdConfig.clickCounter).apply();

                // Removing the pending idle task before leaving stops it from finishing the task
                // two hours later from a screen that is gone.
                stopIdleTimer();
                onBackPressed();

            }
        });


        latText = findViewById(R.id.lat_value);
        longText = findViewById(R.id.long_value);
        localIpText = findViewById(R.id.my_local_ip);

        // Refresh counts toward the same shared click counter as back, then starts a new lookup.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AdConfig.clickCounter++;
                getSharedPreferences(
                        "DATA", MODE_PRIVATE).edit().putInt("Counter_Value",
                        AdConfig.clickCounter).apply();

                // Does nothing until onMapReady has stored the map.
                refreshLocation();
            }
        });


        cityText = findViewById(R.id.current_city);
        regionText = findViewById(R.id.current_region);
        countryText = findViewById(R.id.current_country);
        postalText = findViewById(R.id.current_postal);


        // Constructed here, but the lookup below goes through the web service, not through this
        // provider.
        locationProvider = new LocationGooglePlayServicesWithFallbackProvider(this);
        // Every branch calls getMapAsync(this) in the same way, so the map is requested whatever
        // the VPN state. Which address gets queried is decided later, in fetchLocation. The cast
        // needs the layout to hold a SupportMapFragment with id mapView.
        if (VpnProfileControlActivity.isVpnConnectionReady()){
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView))
                    .getMapAsync(this);

        }
        else {
            if (isVpnInterfaceUp()){

                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView))
                        .getMapAsync(this);

            }else{
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView))
                        .getMapAsync(this);


            }


        }





    }

    /**
     * Runs from the handler when two hours pass without interaction. It finishes this activity and
     * the ones below it in the task that share its affinity. If that throws one of the two caught
     * exception types, it logs the message and finishes only this activity.
     */
    private void recreateOnIdle() {
        try{
            ActivityCompat.finishAffinity(Location_Screen.this);
            Log.d("Ilde_State", "unexpected");
        }catch (NullPointerException | IllegalArgumentException e){

            logException(e.getMessage());
            finish();
            Log.d("Ilde_State2", "unexpected");
            e.printStackTrace();

        }
    }

    /**
     * Entry point for the refresh button. It initializes the Maps SDK before fetchLocation moves
     * the camera, and returns silently while the map is still null.
     */
    private void refreshLocation() {
        if (googleMap == null) return;

        MapsInitializer.initialize(this);

        fetchLocation(googleMap);
    }



    /**
     * The map arrives asynchronously after getMapAsync in onCreate. Storing it first lets
     * refreshLocation work later, and the first lookup starts right away.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Normal map type
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        fetchLocation(googleMap);
    }


    /**
     * Four cases pick the address. With a ready VPN connection, serverIp is queried. With a tunnel
     * interface up and VpnStatus active, serverIp is queried too. With a tunnel up but VpnStatus
     * inactive, or no tunnel at all, ipAddress is queried. Each case shows its own progress
     * dialog, labels the queried address and queues a GET of LocationApi.baseUrl with the address
     * appended directly. The response and error handling is the same in all four.
     */
    private void fetchLocation(GoogleMap googleMap) {


        if (VpnProfileControlActivity.isVpnConnectionReady()){
            // A new dialog is made on every call, so repeated refresh taps create one dialog per
            // request. Each dialog is captured by that request's callbacks, which dismiss it.
            final Dialog dialog = new Dialog(Location_Screen.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.get_location_progress);
            TextView titleText = dialog.findViewById(R.id.textDialog);
            TextView messageText = dialog.findViewById(R.id.textDialog1);
            // The dialog layout must contain a ProgressBar with this id, because it is made
            // visible with no null check.
            final ProgressBar loadingSpinner = dialog.findViewById(R.id.imageDialog);
            loadingSpinner.setVisibility(View.VISIBLE);
            // The user can cancel the dialog with back. Cancelling does not cancel the queued
            // request, whose callbacks then find the dialog no longer showing.
            dialog.setCancelable(true);
            // Showing a window for an activity that is finishing can throw, so the dialog is only
            // shown while the activity is alive.
            if (!isFinishing() ) {
                dialog.show();
            }




            // The label shows the address being looked up before any reply arrives. If serverIp is
            // null, the label keeps its previous text.
            if (serverIp!=null){

                localIpText.setText(serverIp);
            }




            // GET with no body. The raw Response.Listener type is why onResponse takes an Object
            // and casts it. Volley calls either this listener or the error listener below, and
            // each path dismisses the dialog.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, LocationApi.baseUrl + serverIp, null, new
                    Response.Listener() {
                        @Override
                        public void onResponse (Object response){
                            parseLocation ((JSONObject) response);
                        }

                        // Reads six fields with getString, and any missing key throws
                        // JSONException into the catch below. getString turns JSON numbers into
                        // text, so a lat of 48.85 reads as "48.85", and a JSON null reads as the
                        // text "null".
                        public void parseLocation (JSONObject jsonObject){
                            try {
                                // Re-parses the response into a fresh object. A null response
                                // becomes the text "null", which throws JSONException here; the
                                // catch logs it and dismisses the dialog.
                                JSONObject location = new JSONObject(String.valueOf(jsonObject));
                                // The keys "lat", "lon", "country", "city", "regionName" and "zip"
                                // are what this handler expects from the service's reply.
                                String latitude = location.getString("lat");
                                String longitude = location.getString("lon");
                                String country = location.getString("country");
                                String city = location.getString("city");
                                String region = location.getString("regionName");
                                String postal = location.getString("zip");


                                //checking latitude and longitude working or not
                                if (latitude.equals("null") && longitude.equals("null")) {

                                    // This branch runs only when both lat and lon read as the text
                                    // "null". It closes the dialog and shows a toast, and leaves
                                    // the map and labels unchanged. context is not declared in
                                    // this class, so it comes from the base activity.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The dialog is dismissed only while the activity is
                                                // alive and the dialog is showing. Dismissing after
                                                // the window is gone can throw
                                                // IllegalArgumentException, which is caught and
                                                // logged.
                                                if (!Location_Screen.this.isFinishing()) {
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                        if (loadingSpinner != null){
                                                            loadingSpinner.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                            } catch (IllegalArgumentException e) {
                                                logException(e.getMessage());
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(context, "Unable to connect to Location", Toast.LENGTH_SHORT).show();
                                        }
                                    });


                                } else {

                                    // Parses the text pair into a LatLng, so "48.85" and "2.35"
                                    // become the point 48.85, 2.35. The field keeps the last
                                    // located point.
                                    currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                                    // googleMap here is the fetchLocation parameter, which hides
                                    // the field. Returning here skips the labels and leaves the
                                    // dialog showing.
                                    if (googleMap == null) return;
                                    try {
                                        MapsInitializer.initialize(Location_Screen.this);
                                    } catch (Exception e) {
                                        logException(e.getMessage());
                                        e.printStackTrace();
                                    }

                                    // moveCamera jumps to the point at once, then animateCamera
                                    // eases to zoom level 14 on the same center.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f));


                                    // Each successful lookup adds another circle, and nothing in
                                    // this class clears earlier circles from the map. The fill
                                    // alpha of 70 out of 255 makes it about 27 percent opaque.
                                    googleMap.addCircle(new CircleOptions()
                                            .center(currentLatLng)
                                            .radius(200.0) // In meters
                                            .strokeWidth(3.0f)
                                            .strokeColor(Color.RED)
                                            .fillColor(Color.argb(70, 150, 50, 50)));


                                    // Concatenation with "" keeps the raw text from the reply. The
                                    // other labels get a leading space before the value.
                                    latText.setText( latitude + "");
                                    longText.setText(longitude + "");
                                    cityText.setText(" " + city);
                                    regionText.setText(" " + region);
                                    countryText.setText(" " + country);
                                    postalText.setText(" " + postal);


                                    // The dialog is dismissed only after the map and labels are
                                    // updated, so it stays up while they change.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!Location_Screen.this.isFinishing()) {
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                        if (loadingSpinner != null){
                                                            loadingSpinner.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                            } catch (IllegalArgumentException e) {
                                                logException(e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }


                            } catch (JSONException e) {
                                // A malformed or incomplete reply lands here. The dialog is
                                // dismissed directly, without the isFinishing and isShowing checks
                                // the other paths use.
                                logException(e.getMessage());
                                dialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                // Called by Volley for network failures, timeouts and error status codes. It
                // always shows the same toast, then closes the dialog under the same guards as the
                // success path.
                @Override
                public void onErrorResponse (VolleyError error){

                    Toast.makeText(Location_Screen.this, "Unable to fetch location due to slow network problem .....", Toast.LENGTH_SHORT).show();
                    try {
                        if (!Location_Screen.this.isFinishing()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                if (loadingSpinner != null){
                                    loadingSpinner.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }catch (IllegalArgumentException e){
                        logException(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            // Queuing starts the request asynchronously through the shared app-wide queue.
            // fetchLocation returns at once with the dialog still showing.
            VolleySingleton.getInstance(Location_Screen.this).getRequestQueue().add(jsonObjectRequest);


        }else if (isVpnInterfaceUp()){
            // Reached only when no VPN connection is ready but a tunnel interface is up. VpnStatus
            // is then checked to choose between serverIp and the stored ipAddress.
            if (VpnStatus.isVPNActive()){
                final Dialog dialog = new Dialog(Location_Screen.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.get_location_progress);
                TextView titleText = dialog.findViewById(R.id.textDialog);
                TextView messageText = dialog.findViewById(R.id.textDialog1);
                final ProgressBar loadingSpinner = dialog.findViewById(R.id.imageDialog);
                loadingSpinner.setVisibility(View.VISIBLE);
                dialog.setCancelable(true);

                if (!isFinishing() ) {
                    dialog.show();
                }


                // serverIp is queried here as in the first case, since the VPN status reports
                // active.
                if (serverIp!=null){

                    localIpText.setText(serverIp);
                }


                // The same request as the first case. Only the surrounding condition differs, so a
                // change to the handling has to be made in all four copies.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                        LocationApi.baseUrl + serverIp,
                        null, new
                        Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                parseLocation((JSONObject) response);
                            }

                            public void parseLocation(JSONObject jsonObject) {
                                try {
                                    // A reply that is null becomes the text "null" here and fails
                                    // to parse, which lands in the catch below.
                                    JSONObject location = new JSONObject(String.valueOf(jsonObject));
                                    String latitude = location.getString("lat");
                                    String longitude = location.getString("lon");
                                    String country = location.getString("country");
                                    String city = location.getString("city");
                                    String region = location.getString("regionName");
                                    String postal = location.getString("zip");


                                    //checking latitude and longitude working or not
                                    if (latitude.equals("null") && longitude.equals("null")) {

                                        // Same handling as the other cases when both coordinates
                                        // read as "null": close the dialog, then show the toast.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!Location_Screen.this.isFinishing()) {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                            if (loadingSpinner != null){
                                                                loadingSpinner.setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    logException(e.getMessage());
                                                    e.printStackTrace();
                                                }
                                                Toast.makeText(context, "Unable to connect to Location", Toast.LENGTH_SHORT).show();
                                            }
                                        });


                                    } else {

                                        currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                                        // Returns before drawing if the map parameter is null,
                                        // leaving the dialog showing.
                                        if (googleMap == null) return;
                                        try {
                                            MapsInitializer.initialize(Location_Screen.this);
                                        } catch (Exception e) {
                                            logException(e.getMessage());
                                            e.printStackTrace();
                                        }

                                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f));


                                        // Adds a 200 metre circle at the located point without
                                        // removing any earlier ones.
                                        googleMap.addCircle(new CircleOptions()
                                                .center(currentLatLng)
                                                .radius(200.0) // In meters
                                                .strokeWidth(3.0f)
                                                .strokeColor(Color.RED)
                                                .fillColor(Color.argb(70, 150, 50, 50)));


                                        latText.setText(latitude + "");
                                        longText.setText(longitude + "");
                                        cityText.setText(" " + city);
                                        regionText.setText(" " + region);
                                        countryText.setText(" " + country);
                                        postalText.setText(" " + postal);


                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!Location_Screen.this.isFinishing()) {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                            if (loadingSpinner != null){
                                                                loadingSpinner.setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    logException(e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            }
                                        });


                                    }


                                } catch (JSONException e) {
                                    // Parse failures close the dialog without the lifecycle guards
                                    // used elsewhere.
                                    logException(e.getMessage());
                                    dialog.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The toast names a slow network for every Volley error, whatever the
                        // cause.
                        Toast.makeText(Location_Screen.this, "Unable to fetch location due to slow network problem .....", Toast.LENGTH_SHORT).show();
                        try {
                            if (!Location_Screen.this.isFinishing()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    if (loadingSpinner != null){
                                        loadingSpinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }catch (IllegalArgumentException e){
                            logException(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

                // Enqueued on the shared queue, and the result comes back through the listeners
                // above.
                VolleySingleton.getInstance(Location_Screen.this).getRequestQueue().add(jsonObjectRequest);
            }else{

                // A tunnel is up but the VPN status is not active, so the stored ipAddress from
                // preferences is queried instead of the server address.
                final Dialog dialog = new Dialog(Location_Screen.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.get_location_progress);
                TextView titleText = dialog.findViewById(R.id.textDialog);
                TextView messageText = dialog.findViewById(R.id.textDialog1);
                final ProgressBar loadingSpinner = dialog.findViewById(R.id.imageDialog);
                loadingSpinner.setVisibility(View.VISIBLE);
                dialog.setCancelable(true);

                if (!isFinishing() ) {
                    dialog.show();
                }

                // ipAddress is "" when the preference was missing, so the label is then cleared
                // and the URL ends in baseUrl alone.
                if (ipAddress!=null){

                    localIpText.setText(ipAddress);
                }
                // Logs the full URL for debugging, which is baseUrl with ipAddress appended.
                Log.d("Url_To_Made", LocationApi.baseUrl + ipAddress);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, LocationApi.baseUrl + ipAddress, null, new
                        Response.Listener() {
                            @Override
                            public void onResponse (Object response){
                                parseLocation ((JSONObject) response);
                            }

                            public void parseLocation (JSONObject jsonObject){
                                try {
                                    JSONObject location = new JSONObject(String.valueOf(jsonObject));
                                    String latitude = location.getString("lat");
                                    String longitude = location.getString("lon");
                                    String country = location.getString("country");
                                    String city = location.getString("city");
                                    String region = location.getString("regionName");
                                    String postal = location.getString("zip");


                                    //checking latitude and longitude working or not
                                    if (latitude.equals("null") && longitude.equals("null")) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!Location_Screen.this.isFinishing()) {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                            if (loadingSpinner != null){
                                                                loadingSpinner.setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    logException(e.getMessage());
                                                    e.printStackTrace();
                                                }
                                                Toast.makeText(context, "Unable to connect to Location", Toast.LENGTH_SHORT).show();
                                            }
                                        });


                                    } else {

                                        // Converts the returned coordinates, and a success here
                                        // moves the camera to that location.
                                        currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                                        if (googleMap == null) return;
                                        try {
                                            MapsInitializer.initialize(Location_Screen.this);
                                        } catch (Exception e) {
                                            logException(e.getMessage());
                                            e.printStackTrace();
                                        }

                                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f));


                                        // Same circle style as the other cases: a 200 metre
                                        // radius, a red 3-pixel stroke and a translucent fill.
                                        googleMap.addCircle(new CircleOptions()
                                                .center(currentLatLng)
                                                .radius(200.0) // In meters
                                                .strokeWidth(3.0f)
                                                .strokeColor(Color.RED)
                                                .fillColor(Color.argb(70, 150, 50, 50)));


                                        latText.setText( latitude + "");
                                        longText.setText(longitude + "");
                                        cityText.setText(" " + city);
                                        regionText.setText(" " + region);
                                        countryText.setText(" " + country);
                                        postalText.setText(" " + postal);


                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!Location_Screen.this.isFinishing()) {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                            if (loadingSpinner != null){
                                                                loadingSpinner.setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    logException(e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            }
                                        });


                                    }


                                } catch (JSONException e) {
                                    // JSON errors are reported through logException and close this
                                    // request's dialog.
                                    logException(e.getMessage());
                                    dialog.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error){

                        // On a network failure the labels keep their previous values, and only the
                        // dialog is closed.
                        Toast.makeText(Location_Screen.this, "Unable to fetch location due to slow network problem .....", Toast.LENGTH_SHORT).show();
                        try {
                            if (!Location_Screen.this.isFinishing()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    if (loadingSpinner != null){
                                        loadingSpinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }catch (IllegalArgumentException e){
                            logException(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

                // Queues the lookup for the stored address.
                VolleySingleton.getInstance(Location_Screen.this).getRequestQueue().add(jsonObjectRequest);
            }

        }else {

            // No tunnel interface is up, so the stored ipAddress is queried, the same as in the
            // previous case.
            final Dialog dialog = new Dialog(Location_Screen.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.get_location_progress);
            TextView titleText = dialog.findViewById(R.id.textDialog);
            TextView messageText = dialog.findViewById(R.id.textDialog1);
            final ProgressBar loadingSpinner = dialog.findViewById(R.id.imageDialog);
            loadingSpinner.setVisibility(View.VISIBLE);
            dialog.setCancelable(true);

            if (!isFinishing() ) {
                dialog.show();
            }

            // The label shows the stored address that the service will look up.
            if (ipAddress!=null){

                localIpText.setText(ipAddress);
            }
            // Logs the URL built from baseUrl and the stored address.
            Log.d("Url_To_Made", LocationApi.baseUrl + ipAddress);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, LocationApi.baseUrl + ipAddress, null, new
                    Response.Listener() {
                        @Override
                        public void onResponse (Object response){
                            parseLocation ((JSONObject) response);
                        }

                        public void parseLocation (JSONObject jsonObject){
                            try {
                                // Re-parses the reply. Each getString after this throws if its key
                                // is absent.
                                JSONObject location = new JSONObject(String.valueOf(jsonObject));
                                String latitude = location.getString("lat");
                                String longitude = location.getString("lon");
                                String country = location.getString("country");
                                String city = location.getString("city");
                                String region = location.getString("regionName");
                                String postal = location.getString("zip");


                                //checking latitude and longitude working or not
                                if (latitude.equals("null") && longitude.equals("null")) {

                                    // The coordinates read as "null", so the dialog closes and a
                                    // toast appears while the map stays as it was.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!Location_Screen.this.isFinishing()) {
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                        if (loadingSpinner != null){
                                                            loadingSpinner.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                            } catch (IllegalArgumentException e) {
                                                logException(e.getMessage());
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(context, "Unable to connect to Location", Toast.LENGTH_SHORT).show();
                                        }
                                    });


                                } else {

                                    // The coordinates parse to doubles. A non-numeric value other
                                    // than "null" would throw NumberFormatException, which is not
                                    // a JSONException.
                                    currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                                    if (googleMap == null) return;
                                    try {
                                        MapsInitializer.initialize(Location_Screen.this);
                                    } catch (Exception e) {
                                        logException(e.getMessage());
                                        e.printStackTrace();
                                    }

                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f));


                                    // Draws the 200 metre marker circle at the located point.
                                    googleMap.addCircle(new CircleOptions()
                                            .center(currentLatLng)
                                            .radius(200.0) // In meters
                                            .strokeWidth(3.0f)
                                            .strokeColor(Color.RED)
                                            .fillColor(Color.argb(70, 150, 50, 50)));


                                    latText.setText( latitude + "");
                                    longText.setText(longitude + "");
                                    cityText.setText(" " + city);
                                    regionText.setText(" " + region);
                                    countryText.setText(" " + country);
                                    postalText.setText(" " + postal);


                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!Location_Screen.this.isFinishing()) {
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                        if (loadingSpinner != null){
                                                            loadingSpinner.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                            } catch (IllegalArgumentException e) {
                                                logException(e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }


                            } catch (JSONException e) {
                                // Logs the parse error message, then closes this request's dialog.
                                logException(e.getMessage());
                                dialog.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse (VolleyError error){

                    // Same error path as the other cases: toast, then a guarded dismiss.
                    Toast.makeText(Location_Screen.this, "Unable to fetch location due to slow network problem .....", Toast.LENGTH_SHORT).show();
                    try {
                        if (!Location_Screen.this.isFinishing()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                if (loadingSpinner != null){
                                    loadingSpinner.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }catch (IllegalArgumentException e){
                        logException(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            // Queues the last case's request, and the method ends without waiting for it.
            VolleySingleton.getInstance(Location_Screen.this).getRequestQueue().add(jsonObjectRequest);

        }

    }

    /**
     * Required by GoogleApiClient.ConnectionCallbacks. Nothing happens here when a connection is
     * made.
     */
    @Override
    public void onConnected (Bundle connectionHint){



    }

    /**
     * Required by the same interface. A suspended connection is ignored.
     */
    @Override
    public void onConnectionSuspended ( int cause){

    }

    /**
     * Android calls this for touches, keys and trackball events on this activity. Removing the
     * pending task before posting again keeps only one idle task queued, so each interaction
     * restarts the full two-hour wait.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        stopIdleTimer();
        startIdleTimer();
        Log.d("Interacted", "HOME_INTERACTED");
    }

    /**
     * Removes every pending post of idleTimeoutTask from the handler. It does nothing if the task
     * is not queued or the handler is null.
     */
    public void stopIdleTimer() {

        if(handler!=null){
            handler.removeCallbacks(idleTimeoutTask);
        }
    }

    /**
     * 120 * 60 * 1000L is 7,200,000 milliseconds, or two hours. The L suffix makes the product a
     * long. Calling this twice without stopIdleTimer in between queues two posts of the task.
     */
    public void startIdleTimer() {

        if(handler!=null){
            handler.postDelayed(idleTimeoutTask, 120 * 60 * 1000L);
        }
    }

    /**
     * Cancels the idle task before the activity goes, then dismisses progressDialog if it is
     * showing.
     */
    @Override
    protected void onDestroy() {

        // The idle task would otherwise stay queued for two hours, holding this screen.
        stopIdleTimer();
        // progressDialog is cleared only when it was showing, so a hidden dialog keeps its
        // reference here.
        if (progressDialog!=null){
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;

                if (progressBar!=null){
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Reads the payment flag again before super.onResume, in case it changed while the screen was
     * in the background.
     */
    @Override
    protected void onResume() {

        if (prefs!=null){
            isPaymentDone = prefs.getBoolean("is_payment_status",false);
        }
        super.onResume();
        // The same check that guarded loadNativeAd in onCreate, which is where adLoader is
        // created.
        if (!AdsUtils.isPaymentDone()) {
            adLoader.updateClickability();
        }
    }

    /**
     * Dismisses progressDialog when it is showing, so no window is left attached while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {

        if (progressDialog!=null){
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
                if (progressBar!=null){
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        super.onStop();
    }

    /**
     * If another package's activity is on top, the screen stops its idle timer, closes
     * progressDialog and finishes its task affinity. Otherwise it only closes progressDialog. Both
     * paths skip the dismiss while the activity is finishing.
     */
    @Override
    protected void onPause() {

        // The foreground test asks ActivityManager for the top running task. That check returns
        // false on any failure, and then only the dialog is closed.
        if (isOtherAppInForeground(this)) {
            stopIdleTimer();
            try {
                if (!isFinishing()) {
                    // progressDialog is set to null only when it was showing. A hidden dialog
                    // keeps its reference.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {

                logException(e.getMessage());
                e.printStackTrace();
            }


            Log.d("Back_Called", "send");
            try {
                // Same exit as the idle timeout: finishAffinity, falling back to finish() if one
                // of the caught exceptions is thrown.
                ActivityCompat.finishAffinity(Location_Screen.this);
                Log.d("Ilde_State", "unexpected");
            } catch (NullPointerException | IllegalArgumentException e) {

                logException(e.getMessage());
                finish();
                Log.d("Ilde_State2", "unexpected");
                e.printStackTrace();

            }


        } else {

            try {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {

                logException(e.getMessage());
                e.printStackTrace();
            }

            // Only logs that the screen was paused while this app stays in front.
            Log.d("Back_Called_2", "send_no");


        }


        super.onPause();
    }

    /**
     * Compares the package of the top activity in the most recent running task with this app's
     * package. It returns false for a null context, an empty task list or a SecurityException, so
     * pausing then never finishes the task.
     */
    private boolean isOtherAppInForeground(Context context) {

        if (context != null) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // Asks for at most one task, the one at the front.
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

                if (!taskInfo.isEmpty()) {
                    // True only when the top activity belongs to a different package than this
                    // context.
                    ComponentName topActivity = taskInfo.get(0).topActivity;
                    // Check if the top activity package is different from this app's package
                    return !topActivity.getPackageName().equals(context.getPackageName());
                }
            }catch (SecurityException e){

                logException(e.getMessage());
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Sends the message to Firebase and Flurry under the same event name. Each sink has its own
     * try, so a failure in one does not stop the other. ""+s turns a null message into "null" for
     * Firebase, while Flurry gets s as passed.
     */
    public void logException(String s)
    {

        try {
            bundle = new Bundle();
            bundle.putString("miscellaneous_exception_vpn_location_Screen", ""+s);

            if (firebaseAnalytics!=null && bundle!=null) {
                firebaseAnalytics.logEvent("miscellaneous_exception_vpn_location_Screen", bundle);
                // The user property is set to "0" on every logged exception, whatever the message.
                firebaseAnalytics.setUserProperty("miscellaneous_exception_vpn_location_Screen","0");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Flurry runs after Firebase and is independent of whether the Firebase call succeeded.
        try {
            FlurryAgent.setVersionName("");
            Map<String, String> logParams = new HashMap<>();
            logParams.put("miscellaneous_exception_vpn_location_Screen", s);
            FlurryAgent.logEvent("miscellaneous_exception_vpn_location_Screen", logParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // A tunnel interface (tun, ppp, pptp) that is up means a VPN is running
    public static boolean isVpnInterfaceUp() {
        // Walks every network interface, and as soon as a tracked name contains "tun", "ppp" or
        // "pptp" it returns true. A SocketException while listing interfaces gives false.
        try {


            // ifaceName is updated only for interfaces that are up, so a down interface re-checks
            // the last up name. For lo up then tun0 up, the check matches at tun0. If tun0 were
            // down, the name would stay lo and nothing would match.
            String ifaceName = "";
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (networkInterface.isUp())
                    ifaceName = networkInterface.getName();

                Log.d("DEBUG", "ifaceName NAME: " + ifaceName);
                // contains matches substrings, so names such as tun0 or ppp1 count as tunnels.
                if (ifaceName.contains("tun") || ifaceName.contains("ppp") || ifaceName.contains("pptp")) {
                    return true;
                }

            }
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Needs the layout set first, because it finds the ad card in it. It builds the presenter for
     * the location placement and shows the ad cached for that placement.
     */
    public void loadNativeAd() {
        nativeAdCard = findViewById(R.id.native_ad_cardview);
        adLoader = new com.velvotor.matrixvpn.Ads_Module.NativeAdPresenter(this, nativeAdCard, AdPlacement.ONSCREEN_LOCATION);
        // The skip control on the ad hides the whole card.
        adLoader.setSkipClickListener(v -> hideAdCard(v));
        adLoader.showAd(com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache.getInstance().getAd(AdPlacement.ONSCREEN_LOCATION));
    }

    /**
     * GONE removes the card from layout entirely, so the screen content below moves up into the
     * freed space.
     */
    private void hideAdCard(View view) {
        nativeAdCard.setVisibility(View.GONE);
    }

}
