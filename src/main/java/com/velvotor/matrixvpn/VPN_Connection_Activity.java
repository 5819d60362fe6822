/*
 * Shows the screen for a live VPN connection: the flag and name of the chosen server's country, a
 * running connection timer, per-second download and upload byte counts, and a native ad for users
 * who have not paid. onCreate binds the views, fills in the country, arms a two-hour idle exit,
 * starts VPN_Time_Service, and then starts two loops: the chronometer ticks and a Handler traffic
 * poll. The handler callbacks are the shared state that has to be torn down. onBackPressed,
 * onPause (only when another app is on top) and onDestroy each remove them. The back button
 * persists an ad counter and returns to Home_Menu_Navigation_Screen as the root of a fresh task.
 */
package com.velvotor.matrixvpn;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.card.MaterialCardView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdPlacement;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Ads_Module.NativeAdPresenter;
import com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;

import java.util.List;

/**
 * Implements OnCountrySelectedListener only because the flag picker's builder takes a listener.
 * The picker is used here just for name-to-flag lookups.
 */
public class VPN_Connection_Activity extends AppCompatActivity implements com.mukesh.countrypicker.listeners.OnCountrySelectedListener {
    Toolbar toolbar;
    String countryName;
    TextView countryNameText, downloadSpeedText, uploadSpeedText, downloadSpeedKbText, uploadSpeedKbText;
    Chronometer durationChronometer;
    boolean isPaymentStatus;
    int downloadTicks = 0, uploadTicks = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
     * traffic callbacks run on the main thread and may touch views.
     */
    private Handler trafficHandler = new Handler();
    /**
     * Captured when the activity object is constructed, so the first tick reports the bytes moved
     * since the screen was created, not since boot.
     */
    private long lastRxBytes = TrafficStats.getTotalRxBytes(), lastTxBytes = TrafficStats.getTotalTxBytes();
    ImageView backButton;
    SharedPreferences preferences;
    String premiumStatus;
    Country_Flag_Picker countryPicker;
    com.mukesh.countrypicker.Country selectedCountry;
    ImageView countryFlagImage;
    Runnable trafficRunnable;
    /**
     * Holds the pending two-hour exit. It is reposted on every user interaction, so it fires only
     * after two hours with no touch or key input.
     */
    Handler idleHandler;
    Runnable idleRunnable;
    MaterialCardView nativeAdCardView;
    NativeAdPresenter nativeAdPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_connected_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before updateCountryFlag, which reads preferences, countryFlagImage and
        // countryNameText, all assigned here.
        bindViews();
        updateCountryFlag();
        idleHandler = new Handler();
        // Assigned before restartIdleTimer, because restartIdleTimer posts this runnable and does
        // nothing while idleHandler is null.
        idleRunnable = this::exitApp;
        restartIdleTimer();
        Intent intent = new Intent(VPN_Connection_Activity.this, VPN_Time_Service.class);
        startService(intent);
        if (!AdsUtils.isPaymentDone()) {
            setupNativeAd();
        }
        // Each tick replaces the chronometer's default text with the hh:mm:ss form. The base is
        // never set here, so the time counts from when the Chronometer was created with the
        // layout.
        durationChronometer.setOnChronometerTickListener(chronometer -> formatDuration(chronometer));
        durationChronometer.start();
        try {
            // Polls once per second, first after 1000 ms. Each tick shows the change in
            // device-wide byte counters since the previous tick. lastRxBytes and lastTxBytes
            // start at the counters' values when the screen is made.
            trafficHandler.postDelayed(trafficRunnable = new Runnable() {
                @Override
                public void run() {
                    long newVal = TrafficStats.getTotalRxBytes();
                    Log.d("UploadDownload", "" + newVal);
                    long bytesRead = (TrafficStats.getTotalRxBytes() - lastRxBytes);
                    downloadSpeedKbText.setText(Long.toString(bytesRead) + " bytes");
                    // Scales the value by whole 1024 steps with integer division, keeping only the
                    // last label. For example, 3,500,000 bytes becomes 3417 KBs, then 3 MBs, and
                    // stops there because 3 < 1024.
                    if (bytesRead >= 1024) {
                        bytesRead /= 1024;
                        downloadSpeedKbText.setText(Long.toString(bytesRead) + " KBs");
                        if (bytesRead >= 1024) {
                            bytesRead /= 1024;
                            downloadSpeedKbText.setText(Long.toString(bytesRead) + " MBs");
                            if (bytesRead >= 1024) {
                                bytesRead /= 1024;
                                downloadSpeedKbText.setText(Long.toString(bytesRead) + " GBs");
                            }
                        }
                    }
                    // Stores the counter read at the start of this tick, so the next tick's delta
                    // is measured from that point.
                    lastRxBytes = newVal;
                    newVal = TrafficStats.getTotalTxBytes();
                    long bytesWritten = (TrafficStats.getTotalTxBytes() - lastTxBytes);
                    uploadSpeedKbText.setText(Long.toString(bytesWritten) + " bytes");
                    // Same 1024-step scaling as download, applied to transmitted bytes. For
                    // example, 800 bytes stays "800 bytes" because it never reaches the first
                    // threshold.
                    if (bytesWritten >= 1024) {
                        bytesWritten /= 1024;
                        uploadSpeedKbText.setText(Long.toString(bytesWritten) + " KBs");
                        if (bytesWritten >= 1024) {
                            bytesWritten /= 1024;
                            uploadSpeedKbText.setText(Long.toString(bytesWritten) + " MBs");
                            if (bytesWritten >= 1024) {
                                bytesWritten /= 1024;
                                uploadSpeedKbText.setText(Long.toString(bytesWritten) + " GBs");
                            }
                        }
                    }
                    lastTxBytes = newVal;
                    // Reschedules itself, so the loop runs until onBackPressed, onPause or
                    // onDestroy removes it.
                    trafficHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backButton.setOnClickListener(this::handleBackClick);
    }

    /**
     * Runs after two idle hours. finishAffinity closes this activity and every activity below it
     * in the task that shares its affinity. If that call throws one of the two caught exceptions,
     * only this activity is finished instead.
     */
    private void exitApp() {
        try {
            androidx.core.app.ActivityCompat.finishAffinity(this);
            Log.d("Ilde_State", "unexpected");
        } catch (NullPointerException | IllegalArgumentException e) {
            finish();
            Log.d("Ilde_State2", "unexpected");
            e.printStackTrace();
        }
    }

    /**
     * Splits the elapsed milliseconds into hours, minutes and seconds by subtracting each larger
     * unit. For example, 3,725,000 ms gives 1 h; 125,000 ms remain, which gives 2 min; 5,000 ms
     * remain, which gives 5 s, shown as "01h:02m:05s". Each part below 10 gets a leading zero.
     * Hours are not capped at 24.
     */
    private static void formatDuration(Chronometer chronometer) {
        long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
        int hours = (int) (elapsedMillis / 3600000);
        int minutes = (int) (elapsedMillis - hours * 3600000) / 60000;
        int seconds = (int) (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000;

        String H, M, S;
        H = (hours < 10) ? ("0" + hours) : (hours + "");
        M = (minutes < 10) ? ("0" + minutes) : (minutes + "");
        S = (seconds < 10) ? ("0" + seconds) : (seconds + "");

        chronometer.setText(H + "h:" + M + "m:" + S + "s");
    }

    /**
     * Stops the idle exit first so it cannot fire during the transition. It then increments the
     * shared AdConfig.counterValue and saves it as "Counter_Value" in the "DATA" preferences. The
     * stored Download_Speed and Upload_Speed are reset to empty strings before navigating away.
     */
    private void handleBackClick(View view) {
        cancelIdleTimer();
        AdConfig.counterValue++;
        SharedPreferences pref = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("Counter_Value", AdConfig.counterValue).apply();
                editor.putString("Download_Speed", "");
                editor.putString("Upload_Speed", "");
                editor.apply();
            }
            // Sits inside the null check, so navigation happens only when the preferences object
            // was obtained.
            onBackPressed();
        }
    }

    /**
     * Picks which server's country to show. The premium best server is used only when
     * premium_status_Value is "1", is_payment_status is true and Home_Screen.isVpnEnabled is true.
     * Every other combination uses ServerCache.getBestServer(). A missing server or country name
     * leaves the layout's own flag and text untouched.
     */
    private void updateCountryFlag() {
        if (preferences != null) {
            premiumStatus = preferences.getString("premium_status_Value", "");
            isPaymentStatus = preferences.getBoolean("is_payment_status", false);
            Log.d("All_Values" +
                            "_your_connec",
                    "prem_status_connected " + premiumStatus + "premium_status_value_for_name_connect" + isPaymentStatus + " Home_Screen.free_or_paid"
                            + Home_Screen.isVpnEnabled
            );
        }

        // premiumStatus stays null only when preferences is null, since getString falls back to
        // "". In that case no branch runs.
        if (premiumStatus != null) {
            if (premiumStatus.equals("1")) {
                if (isPaymentStatus) {
                    if (Home_Screen.isVpnEnabled) {
                        if (ServerCache.getBestPremiumServer() != null) {
                            countryName = ServerCache.getBestPremiumServer().getCountry();
                            if (countryName != null) {
                                countryPicker = new Country_Flag_Picker.Builder()
                                        .context(this)
                                        .listener(this)
                                        .build();
                                // "Germany" uses the bundled flag_de drawable directly rather than
                                // a picker lookup. Other names go through findCountry, and an
                                // unmatched name changes nothing on screen.
                                if (countryName.equals("Germany")) {
                                    // Clears the current image before setting the new resource, so
                                    // the ImageView reloads even if the same id was set earlier.
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(R.drawable.flag_de);
                                    countryNameText.setText(countryName);
                                } else {
                                    if (countryPicker != null) {
                                        selectedCountry = countryPicker.findCountry(countryName);
                                        if (selectedCountry != null) {
                                            countryFlagImage.setImageResource(0);
                                            countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                            countryNameText.setText(countryName);
                                        }
                                    }
                                }

                            }
                        }
                    } else {
                        // Paid user with the VPN flag off: falls back to the standard best server,
                        // with the same flag logic as the premium branch.
                        if (ServerCache.getBestServer() != null) {
                            countryName = ServerCache.getBestServer().getCountry();
                            if (countryName != null) {
                                countryPicker = new Country_Flag_Picker.Builder()
                                        .context(this)
                                        .listener(this)
                                        .build();
                                if (countryName.equals("Germany")) {
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(R.drawable.flag_de);
                                    countryNameText.setText(countryName);
                                } else {
                                    if (countryPicker != null) {
                                        selectedCountry = countryPicker.findCountry(countryName);
                                        if (selectedCountry != null) {
                                            countryFlagImage.setImageResource(0);
                                            countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                            countryNameText.setText(countryName);
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // premium_status_Value is "1" but no payment is recorded, so the standard best
                    // server is shown.
                    if (ServerCache.getBestServer() != null) {
                        countryName = ServerCache.getBestServer().getCountry();
                        if (countryName != null) {
                            countryPicker = new Country_Flag_Picker.Builder()
                                    .context(this)
                                    .listener(this)
                                    .build();
                            if (countryName.equals("Germany")) {
                                countryFlagImage.setImageResource(0);
                                countryFlagImage.setImageResource(R.drawable.flag_de);
                                countryNameText.setText(countryName);
                            } else {
                                if (countryPicker != null) {
                                    selectedCountry = countryPicker.findCountry(countryName);
                                    if (selectedCountry != null) {
                                        countryFlagImage.setImageResource(0);
                                        countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                        countryNameText.setText(countryName);
                                    }
                                }
                            }

                        }
                    }
                }
            } else {
                // Any premium_status_Value other than "1", including the "" default, takes the
                // standard best server.
                if (ServerCache.getBestServer() != null) {
                    countryName = ServerCache.getBestServer().getCountry();
                    if (countryName != null) {
                        countryPicker = new Country_Flag_Picker.Builder()
                                .context(this)
                                .listener(this)
                                .build();
                        if (countryName.equals("Germany")) {
                            countryFlagImage.setImageResource(0);
                            countryFlagImage.setImageResource(R.drawable.flag_de);
                            countryNameText.setText(countryName);
                        } else {
                            if (countryPicker != null) {
                                selectedCountry = countryPicker.findCountry(countryName);
                                if (selectedCountry != null) {
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                    countryNameText.setText(countryName);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private void bindViews() {
        countryFlagImage = findViewById(R.id.image_connected);
        durationChronometer = findViewById(R.id.Duration);
        toolbar = findViewById(R.id.toolbar_vpn_connected);
        toolbar.setTitleTextColor(Color.WHITE);
        countryNameText = findViewById(R.id.connection_county_name);
        backButton = findViewById(R.id.toolbar_back_button);
        downloadSpeedText = findViewById(R.id.connection_download_speed);
        uploadSpeedText = findViewById(R.id.connection_upload_speed);
        downloadSpeedKbText = findViewById(R.id.connection_download_speed_KB);
        uploadSpeedKbText = findViewById(R.id.connection_upload_speed_KB);
        // Opens the same "DATA" file that handleBackClick writes to. It is read by
        // updateCountryFlag for the premium and payment flags.
        preferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /**
     * Called only for users who have not paid. It shows an ad already cached for the
     * ONSCREEN_DISCONNECTION placement instead of loading one here.
     */
    private void setupNativeAd() {
        nativeAdCardView = findViewById(R.id.native_ad_cardview);
        nativeAdPresenter = new NativeAdPresenter(this, nativeAdCardView, AdPlacement.ONSCREEN_DISCONNECTION);
        nativeAdPresenter.showAd(OnScreenAdCache.getInstance().getAd(AdPlacement.ONSCREEN_DISCONNECTION));
    }

    /**
     * Called for every touch, key or trackball event. Cancelling before reposting keeps at most
     * one idle exit pending, so the two-hour window restarts from the latest interaction.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelIdleTimer();
        restartIdleTimer();
        Log.d("Interacted", "INTERACTED");
    }

    public void cancelIdleTimer() {
        if (idleHandler != null)
            idleHandler.removeCallbacks(idleRunnable);
    }

    public void restartIdleTimer() {
        if (idleHandler != null) {
            // 2 × 60 × 60 × 1000 = 7,200,000 ms, i.e. two hours.
            int idleInterval = 2 * 60 * 60 * 1000;
            idleHandler.postDelayed(idleRunnable, idleInterval);
        }
    }

    @Override
    protected void onPause() {
        // Tears the task down only when another package's activity is on top. Pausing for any
        // other reason, such as a screen inside this app, leaves the timers and traffic poll
        // running.
        if (isOtherAppInForeground(this)) {
            cancelIdleTimer();
            // Removes the poll so it stops rescheduling itself before the activities are finished.
            if (trafficHandler != null && trafficRunnable != null) {
                trafficHandler.removeCallbacks(trafficRunnable);
            }
            Log.d("Back_Called", "send");
            try {
                androidx.core.app.ActivityCompat.finishAffinity(this);
                Log.d("Ilde_State", "unexpected");
            } catch (NullPointerException | IllegalArgumentException e) {
                finish();
                Log.d("Ilde_State2", "unexpected");
                e.printStackTrace();
            }
        } else
            Log.d("Back_Called_2", "send_no");
        // Called after the optional teardown, so the finish request is already made when the
        // framework's pause handling runs.
        super.onPause();
    }

    /**
     * Returns true only when the top activity of the most recent running task belongs to a
     * different package. A null context, an empty task list or a SecurityException from
     * getRunningTasks all yield false, which keeps the screen alive.
     */
    private boolean isOtherAppInForeground(Context context) {
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            try {
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (!taskInfo.isEmpty()) {
                    ComponentName componentInfo = taskInfo.get(0).topActivity;
                    if (!componentInfo.getPackageName().equals(context.getPackageName())) {
                        return true;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AdsUtils.isPaymentDone()) {
            // Guarded by the same AdsUtils.isPaymentDone() check that decides in onCreate whether
            // the presenter is created.
            nativeAdPresenter.updateClickability();
        }
    }

    @Override
    public void onBackPressed() {
        durationChronometer.stop();
        // Passing null removes every pending callback and message on this handler, which ends the
        // self-rescheduling traffic loop.
        trafficHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(VPN_Connection_Activity.this, Home_Menu_Navigation_Screen.class);
        // The combined flags make the home navigation screen the root of a new task, with any
        // existing activities in that task cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
        AdsUtils.showBackPressAd(this); // Show the back-press ad
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops both loops and the idle exit. Otherwise the handlers would keep posting to a
        // destroyed activity, and the two-hour finishAffinity could still fire later.
        durationChronometer.stop();
        trafficHandler.removeCallbacks(trafficRunnable);
        cancelIdleTimer();
        super.onDestroy();
    }

    @Override
    public void onCountrySelected(com.mukesh.countrypicker.Country country) {

    }
}
