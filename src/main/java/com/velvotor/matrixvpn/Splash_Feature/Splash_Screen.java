/*
 * Runs the launch screen, which sets up billing, ad consent, analytics and ad audio, then sends
 * the user on to the terms screen or the home menu. onCreate does everything in a fixed order. It
 * builds the billing client before any subscription query and starts the consent and analytics
 * setup before the routing decision. It then branches on the platform level, the stored
 * first-install flag and whether a VPN tunnel or network is up. The first-launch paths open the
 * home-shortcut screen, store an encrypted key and reset the daily ad counters. The routing paths
 * post delayed Handler callbacks that end in startActivity or navigateWithAd. State is shared
 * through the "DATA" preferences file, the static AdConfig counters, the payment flag written by
 * the billing callbacks, and the static Firebase and Flurry loggers that logException and
 * logNullBestServer use.
 */
package com.velvotor.matrixvpn.Splash_Feature;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvotor.Home_Shortcut_Feature;
import com.velvotor.Stop_Service_On_App_Destroy;
import com.velvotor.matrixvpn.Ads_Module.AdCacheHolder;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.My_Base_Activity;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Terms_Conditions_Feature.Terms_Conditions_Screen;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;

import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The activityContext that every Glide call loads into is inherited from My_Base_Activity and is
 * not declared here. All navigation out of this screen happens from callbacks posted during
 * onCreate, not from later lifecycle methods.
 */
public class Splash_Screen extends My_Base_Activity {
    /**
     * onCreate builds this client with a purchase listener. queryActiveSubscriptions builds its
     * own client only when this field is still null, so the listener-bearing client is normally
     * the one it connects.
     */
    private BillingClient billingClient;
    /**
     * Static and replaced with a fresh Bundle on every logException call, so it only ever holds
     * the most recent message.
     */
    static Bundle analyticsBundle;
    /**
     * The app's default preferences, exposed as a public static field. Several branches reassign
     * it to the same application-context preferences before routing.
     */
    public static SharedPreferences sharedPrefs;
    /**
     * The private "DATA" preferences file. It holds the payment flag, the first-install and login
     * flags, the ad counters and the encrypted key, all read and written by the methods below.
     */
    SharedPreferences dataPrefs;
    /**
     * Boxed, but always assigned from getBoolean with a false default, so it is never null when it
     * is tested.
     */
    Boolean appInstalledFirstTime;
    /**
     * Re-read from "isLogin" immediately before each routing decision, so the value at the moment
     * the callback fires picks the target screen.
     */
    boolean isLoggedIn;
    /**
     * Static so that the static logException can reach it. onCreate sets it, and logException
     * checks for null in case it runs first.
     */
    static FirebaseAnalytics firebaseAnalytics;
    private static String premiumDetailsKey = "Premium_Details";
    /**
     * Kept as a field because the form's own listener must call show on this instance once loading
     * finishes.
     */
    private ConsentForm consentForm;
    boolean consentChecked = false;
    /**
     * Threshold loaded from "firstscreen_counter_value". navigateWithAd compares
     * AdConfig.counterValue against it to decide whether an interstitial may be shown on the way
     * out.
     */
    public static int firstScreenCounter;
    /**
     * Holds the last result of saveEncryptedKey and stays empty until that method succeeds.
     */
    public String encryptedKey = "";

    /**
     * The order matters: the billing client must exist before queryActiveSubscriptions runs, and
     * Firebase and Flurry are set up before any branch can call logException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Every purchase update is forwarded to onPurchasesUpdated. Pending purchases are accepted
       // here, but acknowledgePurchase acts only on completed ones.
       billingClient = BillingClient.newBuilder(this).setListener((billingResult, purchases) -> Splash_Screen.this.onPurchasesUpdated(billingResult, purchases)).enablePendingPurchases().build();
        setContentView(R.layout.splash_feature);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Locks the splash to portrait so that a rotation does not recreate the activity and post
        // the delayed navigations a second time.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Consent is requested asynchronously, and onCreate carries on without waiting for the
        // result or for the form.
        setupConsent();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // Flurry is started with verbose logging and uncaught-exception capture before any branch
        // can send events through logException.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withLogLevel(Log.VERBOSE)
                .build(this, "YOUR_FLURRY_API_KEY");
        dataPrefs = this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // While a tunnel is ready or "tun0" is up, Play Billing is not queried. The stored payment
        // flag is written back as it is, and a missing key is stored as false. Otherwise
        // queryActiveSubscriptions refreshes the flag asynchronously, which can finish after
        // routing has started.
        if(VpnProfileControlActivity.isVpnConnectionReady() || isVpnConnected()) {
            if (dataPrefs != null) {
                boolean paymentstatus = dataPrefs.getBoolean("is_payment_status", false);
                SharedPreferences.Editor dataEditor = dataPrefs.edit();
                if (dataEditor != null) {

                    dataEditor.putBoolean("is_payment_status", paymentstatus).apply();
                }

            }
        }else{
            queryActiveSubscriptions();
        }
        // These static values feed navigateWithAd. On a fresh install both counters default to 0,
        // so 0 >= 0 sends an unpaid user down the ad path.
        AdConfig.radioValue = dataPrefs.getBoolean("radio_value", false);
        AdConfig.counterValue = dataPrefs.getInt("Counter_Value", 0);
        firstScreenCounter = dataPrefs.getInt("firstscreen_counter_value", 0);
         // The settings screen's third switch, ads muted; on until the user turns it off.
         boolean adsMuted= dataPrefs.getBoolean("radio_value3", true);

            // Muting and volume are set process-wide through MobileAds. Because "radio_value3"
            // defaults to true, ads start silent until the setting is switched off.
            if (adsMuted) {
                MobileAds.setAppMuted(true);
                MobileAds.setAppVolume(0f);
            } else {
                    MobileAds.setAppMuted(false);
                    MobileAds.setAppVolume(1f);

            }


        // Clears translucent status and enables drawing of system bar backgrounds.
        // FLAG_LAYOUT_NO_LIMITS then lets the splash layout extend under the status and navigation
        // bars.
        Window window = Splash_Screen.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Branches by platform level. The first branch, for API 19 and below, shows a
            // confirmation dialog on first launch, while the last branch, for anything newer, runs
            // the first-launch steps without a dialog.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dataPrefs != null) {
                    // The flag defaults to false, so a new install or cleared app data enters the
                    // first-launch path.
                    appInstalledFirstTime = dataPrefs.getBoolean("isAppInstalled_first_time", false);
                    if (!appInstalledFirstTime) {
                        LayoutInflater inflater =
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // requireNonNull turns a missing inflater service into an immediate
                        // NullPointerException instead of a later failure inside inflate.
                        View view = Objects.requireNonNull(inflater).inflate(R.layout.crashes_warning, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                        // Because the dialog is cancelable, dismissing it skips the button
                        // handler. The install flag then stays false, and the dialog appears again
                        // on the next launch.
                        alert.setCancelable(true);
                        alert.setView(view);
                        final AlertDialog dialog = alert.create();

                        // The text_view_login container in the crashes_warning layout acts as the
                        // confirm button for the first-launch steps.
                        LinearLayout sendButton = view.findViewById(R.id.text_view_login);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The counter is read again at click time, so the value stored in
                                // AdConfig reflects preferences at that moment rather than at
                                // onCreate.
                                AdConfig.counterValue = dataPrefs.getInt("Counter_Value", 0);
                                Log.d("Count_Value", "" + AdConfig.counterValue);
                                Intent shortcutSettingIntent = new Intent(Splash_Screen.this, Home_Shortcut_Feature.class);
                                shortcutSettingIntent.putExtra("shortcutId", getString(R.string.app_name));
                                // Opens Home_Shortcut_Feature for a result with request code 99,
                                // passing the app name as the "shortcutId" extra.
                                startActivityForResult(shortcutSettingIntent, 99);
                                SharedPreferences.Editor dataEditor = dataPrefs.edit();
                                if (dataEditor != null) {
                                    // apply writes asynchronously. Once the value is written,
                                    // later launches skip this dialog and take the routing branch.
                                    dataEditor.putBoolean("isAppInstalled_first_time", true).apply();

                                }
                                saveEncryptedKey();
                                // The click listener already runs on the UI thread, so this
                                // runnable executes straight away. It shows the splash drawable
                                // and closes the dialog.
                                Splash_Screen.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ImageView imageView = findViewById(R.id.animation_view);
                                        com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                        dialog.dismiss();
                                    }
                                });

                                // Runs after the key is saved, so the last-login timestamp starts
                                // counting from this first confirmed launch.
                                resetDailyCountersIfNeeded();
                            }

                        });
                        // In this branch onCreate posts no navigation, so the screen stays on the
                        // splash after the dialog is confirmed.
                        dialog.show();
                    } else {
                    // Routing for when neither the tunnel-ready flag nor
                    // Latency_Calculation_Service reports a connection.
                    if (!VpnProfileControlActivity.isVpnConnectionReady() && !Latency_Calculation_Service.isVpnConnected()) {
                        Splash_Screen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                            }
                        });

                        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        // The services are started only when online. Any failure to start
                        // Stop_Service_On_App_Destroy is printed and ignored, so routing still
                        // goes ahead.
                        if (isNetworkConnected()) {
                            Intent startService = new Intent(this, Latency_Calculation_Service.class);
                            // Passes the "Scenario" extra as 1 to Latency_Calculation_Service.
                            startService.putExtra("Scenario", 1);
                            startService(startService);
                            try {
                                Intent stopService = new Intent(this, Stop_Service_On_App_Destroy.class);
                                startService(stopService);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // After 10000 ms a logged-out user goes to Terms_Conditions_Screen,
                            // and a logged-in user goes to the home menu through navigateWithAd.
                            if (dataPrefs != null) {
                                isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                if (!isLoggedIn) {
                                    // A no-argument Handler binds to the current thread's looper,
                                    // which here is the main thread, so the later startActivity
                                    // runs on the UI thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                        }
                                    }, 10000);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                        }
                                    }, 10000);
                                }
                            }
                        } else {
                            // Offline path: after 3000 ms the login flag is read, and the chosen
                            // screen opens 10000 ms after that, 13 seconds in total. A login
                            // change during the first 3 seconds still counts. No service is
                            // started on this path.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataPrefs != null) {
                                        isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                        if (!isLoggedIn) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                                }
                                            }, 10000);
                                        } else {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                                }
                                            }, 10000);
                                        }
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        // With a VPN up, ads are preloaded first, so the 5000 ms wait gives the
                        // caches time to fill before navigateWithAd checks them.
                        Log.d("We_Are_Connected", "yes");
                        loadAds();


                        Splash_Screen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this.getApplicationContext());
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                    }
                                }, 5000);
                            }
                        });

                    }

                    }
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Same first-launch dialog as above, except the install flag is written before the
                // shortcut screen is started, and every step is guarded by a null check on
                // dataPrefs.
                Log.d("Count_Value2", "SSSS");
                if (dataPrefs != null) {
                    appInstalledFirstTime = dataPrefs.getBoolean("isAppInstalled_first_time", false);
                    if (!appInstalledFirstTime) {
                        LayoutInflater inflater =
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = Objects.requireNonNull(inflater).inflate(R.layout.crashes_warning, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                        alert.setCancelable(true);
                        alert.setView(view);
                        final AlertDialog dialog = alert.create();

                        LinearLayout sendButton = view.findViewById(R.id.text_view_login);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dataPrefs != null) {
                                    SharedPreferences.Editor dataEditor = dataPrefs.edit();
                                    if (dataEditor != null) {
                                        dataEditor.putBoolean("isAppInstalled_first_time", true).apply();
                                    }
                                    AdConfig.counterValue = dataPrefs.getInt("Counter_Value", 0);
                                    Log.d("Count_Value", "" + AdConfig.counterValue);
                                    Intent shortcutSettingIntent = new Intent(Splash_Screen.this, Home_Shortcut_Feature.class);
                                    shortcutSettingIntent.putExtra("shortcutId", getString(R.string.app_name));
                                    startActivityForResult(shortcutSettingIntent, 99);
                                    saveEncryptedKey();
                                    Splash_Screen.this.runOnUiThread(() -> {
                                        ImageView imageView = findViewById(R.id.animation_view);
                                        com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                        dialog.dismiss();
                                    });

                                    resetDailyCountersIfNeeded();
                                }
                            }

                        });
                        dialog.show();
                    }
                } else {
                    // Same connectivity routing as the branch above, with a version-dependent
                    // service start.
                    if (!VpnProfileControlActivity.isVpnConnectionReady() && !Latency_Calculation_Service.isVpnConnected()) {
                        Splash_Screen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                            }
                        });

                        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        if (isNetworkConnected()) {
                            try {
                                Intent startService = new Intent(this, Latency_Calculation_Service.class);
                                startService.putExtra("Scenario", 1);
                                // From Android 8 onward, starting a background service can throw
                                // IllegalStateException, so the start goes through
                                // Latency_Calculation_Service.startNodeService. Older versions
                                // call startService directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Latency_Calculation_Service.startNodeService(this, startService);
                                } else {
                                    startService(startService);
                                }
                            } catch (IllegalStateException e) {
                                logException(e.getMessage());
                                e.printStackTrace();
                            }
                            try {
                                Intent startService = new Intent(this, Stop_Service_On_App_Destroy.class);
                                startService(startService);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (dataPrefs != null) {
                                isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                if (!isLoggedIn) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                        }
                                    }, 10000);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                        }
                                    }, 10000);
                                }
                            }
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataPrefs != null) {

                                        isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                        if (!isLoggedIn) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                                }
                                            }, 10000);
                                        } else {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                                }
                                            }, 10000);
                                        }
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        Log.d("We_Are_Connected", "yes");
                        loadAds();


                        Splash_Screen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this.getApplicationContext());
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                    }
                                }, 5000);
                            }
                        });
                    }


                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Third copy of the first-launch dialog. Its click handler matches the first
                // branch's step for step.
                Log.d("Count_Value3", "SSSS");
                if (dataPrefs != null) {
                    appInstalledFirstTime = dataPrefs.getBoolean("isAppInstalled_first_time", false);
                    if (!appInstalledFirstTime) {
                        LayoutInflater inflater =
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = Objects.requireNonNull(inflater).inflate(R.layout.crashes_warning, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                        alert.setCancelable(true);
                        alert.setView(view);
                        final AlertDialog dialog = alert.create();

                        LinearLayout sendButton = view.findViewById(R.id.text_view_login);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AdConfig.counterValue = dataPrefs.getInt("Counter_Value", 0);
                                Log.d("Count_Value", "" + AdConfig.counterValue);
                                Intent shortcutSettingIntent = new Intent(Splash_Screen.this, Home_Shortcut_Feature.class);
                                shortcutSettingIntent.putExtra("shortcutId", getString(R.string.app_name));
                                startActivityForResult(shortcutSettingIntent, 99);
                                SharedPreferences.Editor dataEditor = dataPrefs.edit();
                                if (dataEditor != null) {
                                    dataEditor.putBoolean("isAppInstalled_first_time", true).apply();
                                }
                                saveEncryptedKey();
                                Splash_Screen.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ImageView imageView = findViewById(R.id.animation_view);
                                        com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                        dialog.dismiss();
                                    }
                                });

                                resetDailyCountersIfNeeded();
                            }

                        });
                        dialog.show();
                    }
                } else {
                    // The two connection checks are the same as in the other branches, only in
                    // reverse order; the result does not change.
                    if (!Latency_Calculation_Service.isVpnConnected() && !VpnProfileControlActivity.isVpnConnectionReady()) {
                        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        if (isNetworkConnected()) {
                            try {
                                Intent startService = new Intent(this, Latency_Calculation_Service.class);
                                startService.putExtra("Scenario", 1);
                                startService(startService);
                            } catch (IllegalStateException e) {
                                logException(e.getMessage());
                                e.printStackTrace();
                            }
                            try {
                                Intent startService = new Intent(this, Stop_Service_On_App_Destroy.class);
                                startService(startService);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (dataPrefs != null) {
                                isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                if (!isLoggedIn) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                        }
                                    }, 10000);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                        }
                                    }, 10000);
                                }
                            }
                        } else {
                            // Offline path with debugging toasts. The delays are 3000 ms and then
                            // 10000 ms, as in the first branch.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(com.velvotor.matrixvpn.Splash_Feature.Splash_Screen.this, "here222..!!", Toast.LENGTH_SHORT).show();
                                    if (dataPrefs != null) {

                                        isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                        if (!isLoggedIn) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Toast.makeText(com.velvotor.matrixvpn.Splash_Feature.Splash_Screen.this, "here333..!!", Toast.LENGTH_SHORT).show();
                                                    startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                                }
                                            }, 10000);
                                        } else {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                                }
                                            }, 10000);
                                        }
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        // This connected branch loads the splash image twice and, unlike the other
                        // connected branches, does not call loadAds before the 5000 ms navigation.
                        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(com.velvotor.matrixvpn.Splash_Feature.Splash_Screen.this, "here..!!", Toast.LENGTH_SHORT).show();
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                            }
                        });
                        Log.d("We_Are_Connected", "yes");
                        Splash_Screen.this.runOnUiThread(new Runnable() {
                            public void run() {
                                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this.getApplicationContext());
                                ImageView imageView = findViewById(R.id.animation_view);
                                com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                    }
                                }, 5000);
                            }
                        });
                    }

                }
            } else {
                // Newer platforms run the first-launch steps without a confirmation dialog and
                // post no navigation here, so the shortcut screen opened below is the next thing
                // the user sees.
                if (dataPrefs != null) {
                    appInstalledFirstTime = dataPrefs.getBoolean("isAppInstalled_first_time", false);
                    if (!appInstalledFirstTime) {
                        AdConfig.counterValue = dataPrefs.getInt("Counter_Value", 0);
                        Intent shortcutSettingIntent = new Intent(Splash_Screen.this, Home_Shortcut_Feature.class);
                        shortcutSettingIntent.putExtra("shortcutId", getString(R.string.app_name));
                        startActivityForResult(shortcutSettingIntent, 99);
                        SharedPreferences.Editor dataEditor = dataPrefs.edit();
                        if (dataEditor != null) {
                            dataEditor.putBoolean("isAppInstalled_first_time", true).apply();
                        }
                        saveEncryptedKey();
                        // refreshSplashImage performs the same Glide load that the other branches
                        // write inline.
                        Splash_Screen.this.runOnUiThread(() -> refreshSplashImage());

                        resetDailyCountersIfNeeded();
                    } else {
                        // On this path the counters are checked on every launch after the first,
                        // before routing. The older branches reset them only when the first-launch
                        // dialog is confirmed.
                        resetDailyCountersIfNeeded();
                        if (!VpnProfileControlActivity.isVpnConnectionReady() && !Latency_Calculation_Service.isVpnConnected()) {

                            Log.d("We_Are_Not_Connected", "yes");
                            Splash_Screen.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ImageView imageView = findViewById(R.id.animation_view);
                                    com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                }
                            });

                            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                            if (isNetworkConnected()) {
                                try {
                                    Intent startService = new Intent(this, Latency_Calculation_Service.class);
                                    startService.putExtra("Scenario", 1);
                                    startService(startService);
                                } catch (IllegalStateException e) {
                                    logException(e.getMessage());
                                    e.printStackTrace();
                                }
                                try {
                                    Intent startService = new Intent(this, Stop_Service_On_App_Destroy.class);
                                    startService(startService);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (dataPrefs != null) {
                                    isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                    if (!isLoggedIn) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                            }
                                        }, 10000);
                                    } else {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                            }
                                        }, 10000);
                                    }
                                }
                            } else {
                                // Offline here waits 3000 ms and then 5000 ms, 8 seconds in total,
                                // shorter than the 13 seconds used in the older branches.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dataPrefs != null) {
                                            isLoggedIn = dataPrefs.getBoolean("isLogin", false);
                                            if (!isLoggedIn) {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startActivity(new Intent(Splash_Screen.this, Terms_Conditions_Screen.class));
                                                    }
                                                }, 5000);
                                            } else {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                                    }
                                                }, 5000);
                                            }
                                        }
                                    }
                                }, 3000);
                            }
                        } else {
                            // With a tunnel up, the ad caches are filled, and the home menu opens
                            // 5000 ms later through navigateWithAd.
                            Log.d("We_Are_Connected", "yes");
                            loadAds();


                            Splash_Screen.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this.getApplicationContext());
                                    ImageView imageView = findViewById(R.id.animation_view);
                                    com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            navigateWithAd(new Intent(Splash_Screen.this, Home_Menu_Navigation_Screen.class), Home_Menu_Navigation_Screen.class);
                                        }
                                    }, 5000);
                                }
                            });

                        }
                    }
                }
            }
    }

    /**
     * Loads the splash drawable into animation_view through the inherited activityContext. It
     * touches a view, so callers run it on the UI thread.
     */
    private void refreshSplashImage() {
        ImageView imageView = findViewById(R.id.animation_view);
        com.bumptech.glide.Glide.with(Splash_Screen.this.activityContext).load(Integer.valueOf(R.drawable.splash_screen)).into(imageView);
    }


    /**
     * Asks the consent library for the current status of the listed publisher IDs, with the debug
     * geography set to the EEA. Only an unknown status leads to the consent form.
     */
    private void setupConsent() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        if (consentInformation != null) {
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

            // The status lookup is made for this array of publisher IDs.
            String[] publisherIds = {"YOUR_PUBLISHER_ID"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // PERSONALIZED and NON_PERSONALIZED mean a choice is already stored, so only
                    // UNKNOWN opens the form.
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // A failed update is logged and not retried, and no form is shown on this
                    // launch.
                    Log.d("Consent_Form_error", errorDescription);
                }
            });
        }
    }

    /**
     * Builds a form that offers personalized ads, non-personalized ads and an ad-free choice, then
     * loads it. The listener shows it once loading completes.
     */
    private void showConsentForm() {
        consentForm = new ConsentForm.Builder(this, getPrivacyPolicyUrl())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // show is called here because the form can be displayed only after loading
                        // finishes, and this callback signals exactly that.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The ad-free choice is only logged. Nothing in this class changes ad
                        // loading because of it.
                        if (userPrefersAdFree) {

                            Log.d("User_Preference", "");
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d("Consent_Error", "" + errorDescription);
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        // consentForm is assigned before load is called, so onConsentFormLoaded always finds the
        // field set.
        consentForm.load();

    }

    /**
     * Returns the privacy-policy URL for the consent form, or null if the string cannot be parsed,
     * in which case only the stack trace is printed.
     */
    private URL getPrivacyPolicyUrl() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/privacy-policy/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return privacyUrl;
    }


    /**
     * Handles purchase updates delivered by the billing client.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Response code 0 is BillingResponseCode.OK. A null list or any other code leaves every
        // purchase unacknowledged in this call.
        if (billingResult.getResponseCode() == 0 && purchases != null) {

            for (final Object purchas : purchases) {
                // The list parameter is a raw type, so each element is cast to Purchase. A
                // non-Purchase element would throw ClassCastException.
                final Purchase purchase = (Purchase) purchas;
                acknowledgePurchase(purchase);

            }
        } else {
            billingResult.getResponseCode();

        }


    }

    /**
     * Acknowledges a purchased item that has not been acknowledged yet.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        // State 1 is PurchaseState.PURCHASED. Pending purchases are skipped here and can be
        // acknowledged when a later update reports them as purchased.
        if (purchase.getPurchaseState() == 1) {
            AcknowledgePurchaseResponseListener callback = billingResult -> Splash_Screen.onAcknowledged(billingResult);
            // Already-acknowledged purchases are skipped, so a repeated update for the same token
            // sends no second request.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase
                                .getPurchaseToken()
                        )
                        .build();
                Log.d("Not_Acknowledged", "no");
                // The acknowledgement is asynchronous, and its outcome arrives in onAcknowledged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, callback);
            }
        }
    }

    /**
     * Only success is logged. A failed acknowledgement is ignored here and not retried.
     */
    private static void onAcknowledged(final BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            Log.d("Acknowledged", "successfully acknowledged product");
        }
    }

    /**
     * Connects to Play Billing and sets the "is_payment_status" preference and
     * Home_Screen.isVpnEnabled according to whether any subscription purchase is returned.
     */
    private void queryActiveSubscriptions() {

        // A client built here has no purchase listener, so updates would not reach
        // onPurchasesUpdated. It is used only if onCreate did not build one.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .build();
        }


        // The connection is asynchronous, and all of the work happens in onBillingSetupFinished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Runs whatever code the setup result carries and queries the "subs" purchases
                // synchronously. The list captured here is what the callback below inspects.
                Purchase.PurchasesResult purchasesResult =
                        Splash_Screen.this.billingClient.queryPurchases("subs");

                // The callback ignores its own purchases argument and decides from result's code
                // together with the list captured above.
                Splash_Screen.this.billingClient.a("subs",
                        (result, purchases) -> {

                            Log.d("billingprocess", "purchasesResult.getPurchasesList():" + purchasesResult.getPurchasesList());

                            // A null list makes requireNonNull throw inside the callback. For
                            // example, an OK code with one subscription stores true, while OK with
                            // an empty list stores false.
                            if ((result.getResponseCode() == 0) && (!Objects.requireNonNull(purchasesResult
                                    .getPurchasesList()).isEmpty())) {

                                Log.d("Already_Availed", "true "+result.getResponseCode());
                                if (dataPrefs != null) {
                                    SharedPreferences.Editor edit = dataPrefs.edit();
                                    if (edit != null) {
                                        edit.putBoolean("is_payment_status", true).apply();
                                        // The static flag on Home_Screen mirrors the stored
                                        // preference, so both are true together.
                                        Home_Screen.isVpnEnabled = true;
                                    }
                                }
                            } else {
                                // Any non-OK code also lands here, so a billing error overwrites a
                                // previously stored true with false.
                                Log.d("no_Already_Availed", "false");

                                if (dataPrefs != null) {
                                    SharedPreferences.Editor edit = dataPrefs.edit();
                                    if (edit != null) {
                                        edit.putBoolean("is_payment_status", false).apply();
                                        Home_Screen.isVpnEnabled = false;
                                    }
                                }
                            }

                        });

            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. The client does not reconnect, so the payment flag
                // keeps its stored value.
                Log.d("billingprocess", "onBillingServiceDisconnected");
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Encrypts AdConfig.keyToEncrypt with KeyEncryptor and stores the result both in encryptedKey
     * and under "Encrypted_Key". Any exception is sent to logException, and nothing is stored.
     */
    private void saveEncryptedKey() {
        try {
            String plain = AdConfig.keyToEncrypt;
            encryptedKey = KeyEncryptor.encrypt(plain);
            if (dataPrefs != null) {
                SharedPreferences.Editor editor = dataPrefs.edit();
                if (editor != null) {
                    editor.putString("Encrypted_Key", encryptedKey).apply();
                }
            }
        } catch (Exception e) {
            logException(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which gives false. A
     * network that exists but is not connected also gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectionManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =
                connectionManager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Clears the click, ad-loaded and ad-shown counters once at least
     * AdConfig.DAY_CHANGE_CONDITION whole hours have passed since the last stored login, then
     * records the current time.
     */
    public void resetDailyCountersIfNeeded() {
        long lastLoginDate = ServerCache.getLong(Splash_Screen.this, "SharedPrefLastLoginDate");
        Date currentLoginDate = new Date();
        // toHours truncates, so a gap of 23 h 59 min counts as 23 hours. The reset needs the full
        // hour count to be reached.
        long difference = currentLoginDate.getTime() - lastLoginDate;
        Log.d("d","Splash_ScreenLogData->changeDay(): "+(TimeUnit.MILLISECONDS.toHours(difference) >= AdConfig.DAY_CHANGE_CONDITION));
        if (TimeUnit.MILLISECONDS.toHours(difference) >= AdConfig.DAY_CHANGE_CONDITION) {
            ServerCache.saveInteger(Splash_Screen.this, "SharedPrefClickKey", 0);
            ServerCache.saveInteger(Splash_Screen.this, "SharedPrefAdLoaded", 0);
            ServerCache.saveInteger(Splash_Screen.this, "SharedPrefAdShowed", 0);
        }
        // The timestamp is updated on every call, even without a reset. The gap is therefore
        // measured from the previous launch, and launching more often than the condition keeps the
        // counters from ever clearing.
        ServerCache.saveLong(Splash_Screen.this, "SharedPrefLastLoginDate", new Date().getTime());
    }

    /**
     * Fills both ad caches. navigateWithAd later checks AdCacheHolder to decide whether an
     * interstitial can be shown.
     */
    private void loadAds() {
        com.velvotor.matrixvpn.Ads_Module.AdCacheHolder.getInstance().preloadAds();
        com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache.getInstance().loadAll();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    // A VPN is treated as active when a "tun0" interface is up.
    public static boolean isVpnConnected() {
        // Names of interfaces that are up are collected first, and the tunnel test is made on that
        // list.
        List<String> niList = new ArrayList<>();

        try {
            // Any exception, including a null enumeration passed to Collections.list, stops the
            // scan. The names gathered so far are still checked.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    niList.add(ni.getName());
                }
            }
        } catch (Exception e) {

        }

        // The name must match "tun0" exactly, so an up interface named tun1 gives false.
        return niList.contains("tun0");
    }

    /**
     * Paid users go straight to the target. Others go through the ad path once the stored counter
     * reaches firstScreenCounter: for example, counter 3 and threshold 2 takes the ad path, while
     * counter 1 and threshold 2 opens the target directly.
     */
    private void navigateWithAd(final Intent intent, final Class<?> targetActivity) {
        if (com.velvotor.matrixvpn.Ads_Module.AdsUtils.isPaymentDone()) {
            startActivity(intent);
            return;
        }
        // Reports whether AdCacheHolder's cache is empty at the moment of the decision.
        Log.d("Home_ScreenLogData", "checkAdAndNavigate: cache empty = " + AdCacheHolder.getInstance().isCacheEmpty());
        if (AdConfig.counterValue >= firstScreenCounter) {
            // setFlags replaces any flags already on the intent before NEW_TASK is added. Both are
            // then applied whether or not an ad is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Disables the transition animation for the switch to the next screen.
            overridePendingTransition(0, 0);
            // With nothing cached there is no ad to show, so the target opens directly instead of
            // through AdsUtils.
            if (AdCacheHolder.getInstance().isCacheEmpty()) {
                startActivity(intent);
            } else {
                AdsUtils.startActivityWithForceAd(this, targetActivity, intent);
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Sends the message to Firebase, when the static instance has been set, and to Flurry. Each
     * call sits in its own try block, so a failure in one still lets the other run.
     */
    public static void logException(String message) {
        try {
            analyticsBundle = new Bundle();
            // Concatenation turns a null message into the text "null" in the Firebase bundle. The
            // Flurry map below receives the null as it is.
            analyticsBundle.putString("miscellenous_excepion_splash", "" + message);
            if ((firebaseAnalytics != null) && (analyticsBundle != null)) {

                firebaseAnalytics.logEvent("miscellenous_excepion_splash", analyticsBundle);

                // Sets the "miscellenous_excepion" user property to "0" each time an exception
                // event is sent.
                firebaseAnalytics.setUserProperty("miscellenous_excepion", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The Flurry version name is set before each event, so the event carries it even when
            // this runs before any other Flurry setup.
            FlurryAgent.setVersionName("1.2.6");
            Map<String, String> map = new HashMap<>();
            map.put("miscellenous_excepion_splash", message);

            FlurryAgent.logEvent("miscellenous_excepion_splash", map);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a "best_Server_null" event to Flurry with the given message. A null message sends
     * nothing.
     */
    public static void logNullBestServer(String message) {
        if (message != null) {

            FlurryAgent.setVersionName("1.2.6");

            Map<String, String> map = new HashMap<>();
            map.put("best_Server_null", message);

            FlurryAgent.logEvent("best_Server_null", map);
        }

    }
}
