/*
 * Shows the screen that follows a VPN disconnection: session length, the country of the cached
 * server, measured download and upload speeds, a star-rating prompt and, for non-paying users, a
 * native ad. onCreate stops the timing service and reads its static times. It then decides from
 * the "DATA" preferences whether to show the rating prompt, and picks which cached server's
 * country to display from premium status, payment and the VPN flag. A two-hour idle timer,
 * restarted on every user interaction, closes the task if it fires. Leaving for another app while
 * this screen is on top also finishes the task, and back returns to the home menu as a fresh task.
 */
package com.velvotor.matrixvpn;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.listeners.OnCountrySelectedListener;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdPlacement;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Ads_Module.NativeAdPresenter;
import com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;
import com.speedtest.core.SpeedTester;
import com.speedtest.core.SpeedTestResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnCountrySelectedListener only so this activity can be passed as the flag picker's
 * listener; its callback is empty, and flags are found through findCountry instead.
 */
public class VPN_Disconnection_Activity extends AppCompatActivity implements OnCountrySelectedListener {

    /**
     * Result of the last findCountry lookup; stays null when the country name has no match.
     */
    Country selectedCountry;
    ImageView backButton;
    RatingBar ratingBar;
    Toolbar toolbar;
    TextView durationView;
    /**
     * The "DATA" preferences file, assigned in bindViews; every later preference read in onCreate
     * depends on bindViews having run first.
     */
    SharedPreferences prefs;
    String premiumStatus;
    /**
     * Local copy of the "clicked_rating_Value" flag, which becomes true only after a 4- or 5-star
     * rating.
     */
    boolean ratingClicked;
    TextView countryNameView;
    ImageView ratingImage;
    String countryName;
    TextView downloadSpeedView;
    TextView uploadSpeedView;
    /**
     * Last string built by formatSpeed, shared by both speed labels; it is returned unchanged if
     * formatting throws.
     */
    String speedText;
    ImageView countryFlagImage;
    /**
     * Rebuilt on each lookup in onCreate, with this activity as its listener.
     */
    Country_Flag_Picker countryFlagPicker;
    MaterialCardView adCardView;
    LinearLayout ratingLayout;
    NativeAdPresenter nativeAdPresenter;
    /**
     * Read from "is_payment_status"; it only affects which server's country is shown, while the ad
     * is gated separately by AdsUtils.isPaymentDone().
     */
    boolean isPaymentDone;

    /**
     * Written to preferences as "clicked_rating_Value" when the user gives 4 or 5 stars.
     */
    boolean ratingSubmitted = false;
    private long timestampOne = 0;
    private long timestampTwo = 0;
    /**
     * Last download rate mapped through ratingToGauge; previousGaugeValue copies it after each
     * download or upload callback.
     */
    int downloadGaugeValue = 0;
    int previousGaugeValue = 0;
    /**
     * When false, both speed labels show "0 KB/S" instead of the measured rate.
     */
    boolean speedEnabled = true;
    //Declaring handler and runnable globally
    Handler idleHandler;
    /**
     * Posted with a two-hour delay; when it runs it closes the task through finishAffinityQuietly.
     */
    Runnable idleRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_disconnected_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Idle Time
        idleHandler = new Handler();
        // The runnable must exist before resetIdleTimer posts it, and resetIdleTimer does nothing
        // while the handler is null, so this order is needed.
        idleRunnable = this::finishAffinityQuietly;
        resetIdleTimer();
        // Only non-paying users get a presenter; onResume applies the same check before touching
        // nativeAdPresenter.
        if (!AdsUtils.isPaymentDone())
        {
            loadNativeAd();
        }

        // Bind views
        bindViews();
        // Stopping the service does not clear its static startTime, so the elapsed time can still
        // be read right after.
        stopService(new Intent(VPN_Disconnection_Activity.this, VPN_Time_Service.class));
        // getElapsedTime also stores the current moment in VPN_Time_Service.currentTime, which the
        // null check and the diff below rely on; without a prior call currentTime could still be
        // null.
        String elapsedTime = VPN_Time_Service.getElapsedTime();
        Log.d("Rating_Value_timer", ""+elapsedTime);
        //Get Disconnection Duration
        if (VPN_Time_Service.getElapsedTime() != null && VPN_Time_Service.currentTime != null && VPN_Time_Service.startTime != null) {
            // Example: a 12 min 30 s session gives diff 750000 ms, which is 12 whole minutes, so
            // the prompt can be shown.
            long diff = VPN_Time_Service.currentTime.getTime() - VPN_Time_Service.startTime.getTime();
            // The value is whole minutes. For example, 9 min 59 s gives
            // 9 and hides the rating prompt.
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            if (elapsedMinutes >= 10) {
                ratingLayout.setVisibility(View.VISIBLE);
                durationView.setText("" + VPN_Time_Service.getElapsedTime());

                // Past ten minutes the prompt still stays hidden once a 4- or 5-star rating has
                // been stored; the duration text is set in every branch.
                if (prefs != null) {
                    ratingClicked = prefs.getBoolean("clicked_rating_Value", false);
                    if (ratingClicked)
                    {
                        ratingLayout.setVisibility(View.GONE);
                        durationView.setText("" + VPN_Time_Service.getElapsedTime());
                    }
                    else
                    {
                        ratingLayout.setVisibility(View.VISIBLE);
                        durationView.setText("" + VPN_Time_Service.getElapsedTime());
                    }
                }
            } else {
                ratingLayout.setVisibility(View.GONE);
                durationView.setText("" + VPN_Time_Service.getElapsedTime());
            }
        }
        //get Premium Status
        if (prefs != null) {
            // Missing keys give false and "". If prefs is null, premiumStatus stays null and the
            // whole server-country block below is skipped.
            isPaymentDone = prefs.getBoolean("is_payment_status", false);
            premiumStatus = prefs.getString("premium_status_Value", "");
        }
        //Check Premium Users
        if (premiumStatus != null) {
            // Only status "1" with payment done and Home_Screen.isVpnEnabled true reads the best
            // premium server; every other combination falls back to ServerCache.getBestServer().
            if (premiumStatus.equals("1")) {
                if (isPaymentDone) {
                    if (Home_Screen.isVpnEnabled) {
                        if (ServerCache.getBestPremiumServer() != null) {
                            countryName = ServerCache.getBestPremiumServer().getCountry();

                            if (countryName != null) {
                                countryFlagPicker = new Country_Flag_Picker.Builder().context(VPN_Disconnection_Activity.this).listener(this).build();
                                // "Germany" uses the bundled flag drawable instead of a picker
                                // lookup; for other names a null findCountry result leaves the
                                // flag and name views as they were.
                                if (countryName.equals("Germany")) {
                                    //Set Flag Image According Tag
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(R.drawable.flag_de);
                                    countryNameView.setText(countryName);

                                } else {
                                    if (countryFlagPicker != null) {
                                        selectedCountry = countryFlagPicker.findCountry(countryName);
                                        if (selectedCountry != null) {
                                            countryFlagImage.setImageResource(0);
                                            countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                            countryNameView.setText(countryName);

                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        // Same lookup as the premium branch, but from the regular best server
                        // because the VPN flag is off.
                        if (ServerCache.getBestServer() != null) {
                            countryName = ServerCache.getBestServer().getCountry();

                            if (countryName != null) {
                                countryFlagPicker = new Country_Flag_Picker.Builder().context(VPN_Disconnection_Activity.this).listener(this).build();
                                if (countryName.equals("Germany")) {
                                    //Set Flag Image According Tag
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(R.drawable.flag_de);
                                    countryNameView.setText(countryName);

                                } else {
                                    if (countryFlagPicker != null) {
                                        selectedCountry = countryFlagPicker.findCountry(countryName);
                                        if (selectedCountry != null) {
                                            countryFlagImage.setImageResource(0);
                                            countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                            countryNameView.setText(countryName);

                                        }
                                    }
                                }
                            }

                        }
                    }
                } else {
                    if (ServerCache.getBestServer() != null) {
                        countryName = ServerCache.getBestServer().getCountry();

                        if (countryName != null) {
                            countryFlagPicker = new Country_Flag_Picker.Builder().context(VPN_Disconnection_Activity.this).listener(this).build();
                            if (countryName.equals("Germany")) {
                                //Set Flag Image According Tag
                                countryFlagImage.setImageResource(0);
                                countryFlagImage.setImageResource(R.drawable.flag_de);
                                countryNameView.setText(countryName);

                            } else {
                                if (countryFlagPicker != null) {
                                    selectedCountry = countryFlagPicker.findCountry(countryName);
                                    if (selectedCountry != null) {
                                        countryFlagImage.setImageResource(0);
                                        countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                        countryNameView.setText(countryName);

                                    }
                                }
                            }
                        }

                    }
                }

            } else {
                // Any status other than "1", including the empty default, shows the regular best
                // server's country.
                if (ServerCache.getBestServer() != null) {
                    countryName = ServerCache.getBestServer().getCountry();

                    if (countryName != null) {
                        countryFlagPicker = new Country_Flag_Picker.Builder().context(VPN_Disconnection_Activity.this).listener(this).build();
                        if (countryName.equals("Germany")) {
                            //Set Flag Image According Tag
                            countryFlagImage.setImageResource(0);
                            countryFlagImage.setImageResource(R.drawable.flag_de);
                            countryNameView.setText(countryName);

                        } else {
                            if (countryFlagPicker != null) {
                                selectedCountry = countryFlagPicker.findCountry(countryName);
                                if (selectedCountry != null) {
                                    countryFlagImage.setImageResource(0);
                                    countryFlagImage.setImageResource(selectedCountry.getFlagResourceId());
                                    countryNameView.setText(countryName);

                                }
                            }
                        }
                    }

                }
            }

        }


        //Start VPN Speed
        startSpeedMonitor();
        //Load Gif
        Glide.with(this).load(R.drawable.my_rating).into(ratingImage);
        // Math.round maps half stars to whole ones, e.g. 3.5 gives 4 and 0.4 gives 0, and 0
        // matches no branch.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            int ratingValue = Math.round(rating);
            // Ratings 1 to 3 open an email draft whose body carries versionName, versionCode,
            // device model and SDK level; no preference is saved, so the prompt appears again on
            // later visits.
            if (ratingValue == 1) {
                try {
                    // A NameNotFoundException from getPackageInfo shares the catch with a missing
                    // mail app, so either case shows the same toast.
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "You can send problems or suggestions to us." +
                            "\nVersionName:  " + packageInfo.versionName +
                            "\nVersionCode:  " + packageInfo.versionCode +
                            "\nDevice Brand/Model:   " + android.os.Build.MODEL +
                            "\nSystem Version  " + android.os.Build.VERSION.SDK);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                    Toast.makeText(VPN_Disconnection_Activity.this, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
                }

            } else if (ratingValue == 2) {

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "You can send problems or suggestions to us." +
                            "\nVersionName:  " + packageInfo.versionName +
                            "\nVersionCode:  " + packageInfo.versionCode +
                            "\nDevice Brand/Model:   " + Build.MODEL +
                            "\nSystem Version  " + Build.VERSION.SDK);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                    Toast.makeText(VPN_Disconnection_Activity.this, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
                }

            } else if (ratingValue == 3) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "You can send problems or suggestions to us." +
                            "\nVersionName:  " + packageInfo.versionName +
                            "\nVersionCode:  " + packageInfo.versionCode +
                            "\nDevice Brand/Model:   " + android.os.Build.MODEL +
                            "\nSystem Version  " + android.os.Build.VERSION.SDK);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                    Toast.makeText(VPN_Disconnection_Activity.this, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
                }

            } else if (ratingValue == 4) {
                // call market store
                if (prefs != null) {
                    // Ratings 4 and 5 store the flag before leaving for the store page, so
                    // onCreate and onRestart hide the prompt from then on.
                    ratingSubmitted = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("clicked_rating_Value", ratingSubmitted).apply();
                    }

                }
                String appPackageName = "com.velvotor.matrixvpn";
                try {
                    // If nothing handles this view intent, openUrl retries with the runtime
                    // package name and quietly does nothing when no activity resolves.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    openUrl(VPN_Disconnection_Activity.this, "https://play.google.com/store/apps/details?id=" + VPN_Disconnection_Activity.this.getPackageName());
                }

            } else if (ratingValue == 5) {

                // Same handling as 4 stars: store the flag, then open the app's store page.
                if (prefs != null) {
                    ratingSubmitted = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("clicked_rating_Value", ratingSubmitted).apply();
                    }

                }
                String appPackageName = "com.velvotor.matrixvpn";
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    openUrl(VPN_Disconnection_Activity.this, "https://play.google.com/store/apps/details?id=" + VPN_Disconnection_Activity.this.getPackageName());
                }

            }

        });
        backButton.setOnClickListener(v -> {
            //Disable Idle Timer On Back Press
            cancelIdleTimer();

            // clickCounter lives in the ad module; saving it under "Counter_Value" in "DATA" keeps
            // its value across process restarts.
            AdConfig.clickCounter++;
            //Click Counter
            SharedPreferences pref = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("Counter_Value", AdConfig.clickCounter).apply();

                }
            }

            //Clear handler callbacks
            idleHandler.removeCallbacksAndMessages(null);
            // After every pending callback and message on the handler has been removed, the
            // toolbar button takes the same path as the system back key.
            onBackPressed();


        });


    }


    //Finish App
    private void finishAffinityQuietly() {
        // Finishes this activity and those below it in the task that share its affinity; if one of
        // the caught exceptions is thrown, only this activity is finished.
        try {
            ActivityCompat.finishAffinity(VPN_Disconnection_Activity.this);
            Log.d("Ilde_State", "unexpected");
        } catch (NullPointerException | IllegalArgumentException exception) {
            finish();
            Log.d("Ilde_State2", "unexpected");
            exception.printStackTrace();

        }
    }

    /**
     * Must run before any code that touches these views or prefs; onCreate calls it before reading
     * durations and preferences.
     */
    private void bindViews() {
        ratingImage = findViewById(R.id.ratingBar_2);
        ratingLayout = findViewById(R.id.dis_linear_value);
        ratingBar = findViewById(R.id.ratingBar);
        toolbar = findViewById(R.id.toolbar_disconnected);
        toolbar.setTitleTextColor(Color.WHITE);
        durationView = findViewById(R.id.Duration);
        countryNameView = findViewById(R.id.disconnected_county_name);
        countryFlagImage = findViewById(R.id.country_image_connected);
        backButton = findViewById(R.id.toolbar_back_button);
        downloadSpeedView = findViewById(R.id.disconnected_download_speed);
        uploadSpeedView = findViewById(R.id.disconnected_upload_speed);
        prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);

    }

    /**
     * The presenter is tied to the disconnection placement and is handed whatever ad
     * OnScreenAdCache holds for it.
     */
    private void loadNativeAd() {
        adCardView = findViewById(R.id.native_ad_cardview);
        nativeAdPresenter = new NativeAdPresenter(VPN_Disconnection_Activity.this, adCardView, AdPlacement.ONSCREEN_DISCONNECTION);
        nativeAdPresenter.showAd(OnScreenAdCache.getInstance().getAd(AdPlacement.ONSCREEN_DISCONNECTION));
    }

    @Override
    public void onCountrySelected(Country country) {

    }

    /**
     * Checking resolveActivity first avoids ActivityNotFoundException; with a null context or no
     * matching app nothing happens.
     */
    public static void openUrl(Context context, String url) {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (context != null) {
            if (openUrlIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(openUrlIntent);
            }
        }
    }


    @Override
    protected void onPause() {
        // Below API 26, portrait is requested again on every pause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // When another package's activity is on top, the idle timer is cancelled and the task is
        // finished instead of waiting for the two-hour timeout.
        if (isAppInBackground(VPN_Disconnection_Activity.this)) {
            //Clear Handler Callbacks
            cancelIdleTimer();

            Log.d("Back_Called", "send");
            try {
                ActivityCompat.finishAffinity(this);
                Log.d("Ilde_State", "unexpected");
            } catch (NullPointerException | IllegalArgumentException exception) {
                finish();
                Log.d("Ilde_State2", "unexpected");
                exception.printStackTrace();

            }

        } else {
            Log.d("Back_Called_2", "send_no");
        }

        // The superclass call comes last, after any finishing has been requested.
        super.onPause();
    }

    /**
     * Returns true only when the top activity of the most recent running task belongs to another
     * package; a null context, an empty list or a SecurityException all give false.
     */
    private boolean isAppInBackground(final Context context) {
        if (context != null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (!taskInfo.isEmpty()) {
                    ComponentName componentInfo = taskInfo.get(0).topActivity;
                    return !componentInfo.getPackageName().equals(context.getPackageName());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs one test through SpeedTester; runOnUiThread keeps the label updates on the main thread
     * whichever thread delivers the callbacks. Any exception while setting up or starting the test
     * is caught, leaving the labels as laid out.
     */
    private void startSpeedMonitor() {
        try {
            SpeedTester speedTester = new SpeedTester(VPN_Disconnection_Activity.this);
            speedTester.setListener(new SpeedTester.SpeedTestListener() {
                @Override
                public void onProgress(int percent, SpeedTestResult result) {
                }

                @Override
                public void onDownloadComplete(int uniqueTestId, SpeedTestResult result) {

                    //get download result LONG TO INT
                    float downloadGaugeMValue = (new BigDecimal(result.getDownloadRate() + "").longValue() / 1000000);
                    double lastDownloadSpeedLatest = result.getDownloadRate().doubleValue();
                    runOnUiThread(() -> updateDownloadSpeed(lastDownloadSpeedLatest));
                    //Rating To Gauge
                    downloadGaugeValue = ratingToGauge(downloadGaugeMValue);
                    previousGaugeValue = downloadGaugeValue;
                }

                private void updateDownloadSpeed(double downloadSpeedRatingLatest) {
                    if (speedEnabled) {
                        downloadSpeedView.setText("" + formatSpeed(downloadSpeedRatingLatest));
                    } else {
                        downloadSpeedView.setText("0 KB/S");
                    }

                }

                @Override
                public void onUploadComplete(int uniqueTestId, SpeedTestResult result) {
                    double lastUploadSpeedLatest = result.getUploadRate().doubleValue();

                    runOnUiThread(() -> updateUploadSpeed(lastUploadSpeedLatest));

                    // Upload computes no gauge of its own; it only copies the current download
                    // gauge.
                    previousGaugeValue = downloadGaugeValue;

                }

                private void updateUploadSpeed(double uploadSpeedRatingLatest) {
                    if (speedEnabled) {
                        uploadSpeedView.setText("" + formatSpeed(uploadSpeedRatingLatest));
                    } else {
                        uploadSpeedView.setText("0 KB/S");
                    }

                }
            });
            speedTester.startTest(AdConfig.host("https://i.ytimg.com/vi/1HtTfwdgAY8/hqdefault.jpg"), 1);
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * Divides by 1024 per step and uses the largest unit above 1, e.g. 3,145,728 gives kb 3072 and
     * mb 3.0, so "3.00 mb/s". Exactly 1024 gives kb 1, which is not above 1, so the result is
     * "1024.00" with no unit.
     */
    public String formatSpeed(double downloadSpeedRatingLatest) {
        double kb = downloadSpeedRatingLatest / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        try {

            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            if (tb > 1) {
                speedText = decimalFormat.format(tb).concat(" tb/s");

            } else if (gb > 1) {
                speedText = decimalFormat.format(gb).concat(" gb/s");

            } else if (mb > 1) {
                speedText = decimalFormat.format(mb).concat(" mb/s");

            } else if (kb > 1) {
                speedText = decimalFormat.format(kb).concat(" kb/s");

            } else {
                speedText = decimalFormat.format(downloadSpeedRatingLatest);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return speedText;
    }

    //Check User Interaction
    @Override
    public void onUserInteraction() {
        // Each touch or key cancels the pending idle callback and posts a fresh one, so the two
        // hours count from the last interaction; without the cancel, earlier posts would remain
        // and the oldest would still fire.
        super.onUserInteraction();
        cancelIdleTimer();
        resetIdleTimer();
        Log.d("Interacted", "Proxy_INTERACTED");

    }

    /**
     * Guarded by the same payment check that decides whether nativeAdPresenter is created in onCreate.
     */
    @Override
    protected void onResume() {
        Log.d("ONresume_clicked", "onresume");
        super.onResume();
        if (!AdsUtils.isPaymentDone())
        {
            nativeAdPresenter.updateClickability();
        }
    }

    @Override
    protected void onRestart() {
        Log.d("ONrestart_clicked", "onrestart");
        // Clears the stars on return, e.g. from the mail app or the store page; setRating(0)
        // rounds to 0 in the listener and launches nothing.
        ratingBar.setRating(0);

        // Both branches reload prefs and hide the prompt when the flag is set, so after a 4- or
        // 5-star rating the prompt disappears without recreating the activity.
        if (prefs == null) {
            prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (prefs != null) {
                ratingClicked = prefs.getBoolean("clicked_rating_Value", false);

                Log.d("Restored_Value", "" + ratingClicked);
                if (ratingClicked) {
                    ratingLayout.setVisibility(View.GONE);
                }
            }
        } else {
            prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (prefs != null) {
                ratingClicked = prefs.getBoolean("clicked_rating_Value", false);

                Log.d("Restored_Value2", "" + ratingClicked);

                if (ratingClicked) {
                    ratingLayout.setVisibility(View.GONE);
                }
            }
        }


        super.onRestart();
    }

    //Reset Idle Timer
    public void cancelIdleTimer() {
        // Removes only pending posts of idleRunnable, leaving other handler messages alone.
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleRunnable);
        }
    }

    /**
     * Posts without removing earlier posts, so callers that restart the timer cancel first, as
     * onUserInteraction does; 7,200,000 ms is 120 minutes.
     */
    public void resetIdleTimer() {
        if (idleHandler != null) {
            int MAX_IDLE_TIME = 7200000; // 2 hours
            idleHandler.postDelayed(idleRunnable, MAX_IDLE_TIME);
        }

    }

    //ratingToGauge

    public int ratingToGauge(float value) {

        // Piecewise linear with each segment truncated by the int cast, e.g. 0.5 gives 15, 20
        // gives 120, 40 gives 165 and 75 gives 210; anything above 100 gives 0.
        if (value <= 1) {
            // Map 0 to 1 to 0 to 30
            return (int) (value * 30);
        } else if (value <= 10) {
            // Map 1 to 10 to 36 to 90
            return (int) (value * 6) + 30;
        } else if (value <= 30) {
            // Map 10 to 30 to 90 to 150
            return (int) ((value - 10) * 3) + 90;
        } else if (value <= 50) {
            // Map 30 to 50 to 150 to 180
            return (int) ((value - 30) * 1.5) + 150;
        } else if (value <= 100) {
            // Map 50 to 100 to 180 to 240
            return (int) ((value - 50) * 1.2) + 180;
        } else {
            // Values above 100 are not mapped
            return 0;
        }
    }

    //On Back Button Pressed
    @Override
    public void onBackPressed() {
        // NEW_TASK with CLEAR_TASK starts the home menu as the root of a fresh task and clears the
        // current one; the back-press ad is requested before this activity finishes.
        Intent intent = new Intent(this, Home_Menu_Navigation_Screen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        AdsUtils.showBackPressAd(this);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending idle callback so finishAffinity cannot run after this activity is
        // gone.
        cancelIdleTimer();
        super.onDestroy();
    }


}
