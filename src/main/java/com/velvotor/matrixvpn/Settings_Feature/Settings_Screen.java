/*
 * Settings screen with three switches whose states are stored in the DATA preferences, links to
 * the privacy policy and the about screen, and a native ad shown unless payment is done. Clicking
 * either link raises the shared AdConfig click counter and saves it. A two-hour idle timer,
 * restarted on each user interaction, closes the app's activities when it fires. Pausing while
 * another app is on top does the same. The third switch also mutes or unmutes ad sound through
 * MobileAds.
 */
package com.velvotor.matrixvpn.Settings_Feature;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.angads25.toggle.LabeledSwitch;
import com.google.android.material.card.MaterialCardView;
import com.velvotor.matrixvpn.About_Us_Feature.About_Us_Screen;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdPlacement;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Ads_Module.NativeAdPresenter;
import com.velvotor.matrixvpn.Ads_Module.OnScreenAdCache;
import com.velvotor.matrixvpn.R;

import java.util.List;

public class Settings_Screen extends AppCompatActivity {
    TextView aboutUsView,privacyPolicyView;
    ImageView backButton;
    com.github.angads25.toggle.LabeledSwitch toggleValue1;
    com.github.angads25.toggle.LabeledSwitch toggleValue2;
    com.github.angads25.toggle.LabeledSwitch toggleValue3;
    /**
     * Defaults when a key is absent: the first switch is off, the second and third are on.
     */
    boolean radioValue1,radioValue2,radioValue3;
    SharedPreferences prefs;
    MaterialCardView nativeAdCard;
    NativeAdPresenter nativeAd;
    Handler idleHandler;
    Runnable idleRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        idleHandler = new Handler();
        // One Runnable instance is kept so removeCallbacks in cancelIdleTimer matches the callback
        // that was posted.
        idleRunnable = this::onIdleTimeout;
        // Arms the two-hour timer as soon as the screen is created; no callback is pending yet, so
        // there is nothing to cancel first.
        resetIdleTimer();

        prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        aboutUsView = findViewById(R.id.about_us_settings);
        privacyPolicyView = findViewById(R.id.privacy_policy);
        toggleValue1 = findViewById(R.id.switch_value);
        toggleValue2 = findViewById(R.id.switch_value2);
        toggleValue3 = findViewById(R.id.switch_value3);

        if (prefs != null){
            radioValue1 = prefs.getBoolean("radio_value",false);
            radioValue2 = prefs.getBoolean("radio_value2",true);
            radioValue3 = prefs.getBoolean("radio_value3",true);

            // The switches start from the stored values before their listeners are attached below.
            toggleValue1.setOn(radioValue1);
            toggleValue2.setOn(radioValue2);
            toggleValue3.setOn(radioValue3);
        }

        // nativeAd is created only on this branch; onResume checks the same payment flag before
        // using it.
        if (!AdsUtils.isPaymentDone()) loadNativeAd();
        backButton = findViewById(R.id.back_pressed);

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is raised and saved before the policy page opens, even if opening
                // fails.
                AdConfig.clickCounter = AdConfig.clickCounter + 1;

                SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (prefs != null){
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null){
                        editor.putInt("Counter_Value",AdConfig.clickCounter).apply();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.vendor.example/policy/privacypolicy.txt"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            openUrl(Settings_Screen.this, "https://play.google.com/store/apps/details?id=" + getPackageName());
                        }
                    }
                }

            }
        });


        toggleValue1.setOnToggledListener(new com.github.angads25.toggle.interfaces.OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch toggleableView, boolean isOn) {
                if (prefs != null){
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null){
                        editor.putBoolean("radio_value",isOn);
                        editor.apply();
                    }
                }
            }
        });
        toggleValue2.setOnToggledListener(this::onSwitch2Toggled);
        toggleValue3.setOnToggledListener(this::onSwitch3Toggled);
        aboutUsView.setOnClickListener(this::onAboutUsClicked);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelIdleTimer();
                onBackPressed();
            }
        });

    }

    /**
     * Reached after two hours without interaction. finishAffinity closes this activity and those
     * below it in the task that share its affinity; finishing only this one is the fallback.
     */
    private void onIdleTimeout() {
        // User has been idle for the whole timeout
        try {
            androidx.core.app.ActivityCompat.finishAffinity(this);
            Log.d("Ilde_State","unexpected");
        } catch (NullPointerException | IllegalArgumentException e) {
            finish();
            Log.d("Ilde_State2","unexpected");
            e.printStackTrace();
        }
    }

    private void onSwitch2Toggled(LabeledSwitch toggleableView, boolean isOn) {
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putBoolean("radio_value2",isOn);
                editor.apply();
            }
        }
    }

    private void onSwitch3Toggled(LabeledSwitch toggleableView, boolean isOn) {
        // On mutes the ads' sound; off unmutes it at the full app volume.
        if (isOn) {
            com.google.android.gms.ads.MobileAds.setAppMuted(true);
            com.google.android.gms.ads.MobileAds.setAppVolume(0f);
        } else {
            com.google.android.gms.ads.MobileAds.setAppMuted(false);
            com.google.android.gms.ads.MobileAds.setAppVolume(1f);
        }
        // The stored value only sets the switch position next time; mute state is applied right
        // here, on the toggle.
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putBoolean("radio_value3",isOn);
                editor.apply();
            }
        }
    }

    private void onAboutUsClicked(View v)
    {
        // The timer stops before leaving; the next screen opens through AdsUtils.navigateWithAd
        // after the raised counter is saved.
        cancelIdleTimer();
        AdConfig.clickCounter = AdConfig.clickCounter + 1;

        SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putInt("Counter_Value",AdConfig.clickCounter).apply();

                AdsUtils.navigateWithAd(Settings_Screen.this, About_Us_Screen.class, new Intent());
            }
        }

    }

    private void loadNativeAd() {
        // Uses the ad already cached for the settings placement rather than requesting a new one
        // here.
        nativeAdCard = findViewById(R.id.native_ad_cardview);
        nativeAd = new NativeAdPresenter(this,nativeAdCard, AdPlacement.ONSCREEN_SETTINGS);
        nativeAd.showAd(OnScreenAdCache.getInstance().getAd(AdPlacement.ONSCREEN_SETTINGS));
    }

    public static void openUrl(Context context, String url) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url));
        // resolveActivity guards startActivity, so a null context or a URL no installed app can
        // handle opens nothing.
        if (context != null && (goToMarket.resolveActivity(context.getPackageManager()) != null)) {
            context.startActivity(goToMarket);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press restarts the full countdown: the pending callback is removed,
        // then a new one is posted. An interaction at minute 10 moves the timeout to 2 h 10 min.
        cancelIdleTimer();
        resetIdleTimer();
        Log.d("Interacted","INTERACTED");
    }

    public void cancelIdleTimer() {
        // Cancel the idle timer
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleRunnable);
        }
    }

    public void resetIdleTimer() {
        if (idleHandler != null){
            // 2 × 60 × 60 × 1000 = 7,200,000 ms. Posting again without removing first would queue
            // a second callback, which is why callers cancel before resetting.
            idleHandler.postDelayed(idleRunnable, 2 * 60 * 60 * 1000); // 2 hours in milliseconds
        }
    }

    @Override
    protected void onPause() {
        // If another app's activity is on top as this one pauses, the timer is cancelled and the
        // app's activities in this task are closed; pausing for a screen of this app leaves
        // everything running.
        if (isOtherAppForeground(this)) {
            cancelIdleTimer();
            try {
                androidx.core.app.ActivityCompat.finishAffinity(this);
                Log.d("Ilde_State","unexpected");
            } catch (NullPointerException | IllegalArgumentException e) {
                finish();
                Log.d("Ilde_State2","unexpected");
                e.printStackTrace();
            }
        } else {
            Log.d("Back_Called_2","send_no");
        }

        super.onPause();
    }


    private boolean isOtherAppForeground(Context context) {
        if (context != null) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is read; an empty list, a null context or a SecurityException
                // all return false.
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                if (!runningTasks.isEmpty()) {
                    String currentPackageName = context.getPackageName();
                    String topActivityPackageName = runningTasks.get(0).topActivity.getPackageName();
                    return !currentPackageName.equals(topActivityPackageName);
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

        // nativeAd exists only when the same payment check passed in onCreate.
        if (!AdsUtils.isPaymentDone()) nativeAd.updateClickability();

    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so it cannot fire after the activity is gone.
        cancelIdleTimer();
        super.onDestroy();
    }
}
