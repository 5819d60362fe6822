/*
 * Shows one full-screen native ad between a source screen and a destination screen. The ad
 * placement and the destination class name come from the launch intent. CACHE placements take the
 * ad from AdCacheHolder; every other placement takes it through AdLoadManager.removeAd, and the
 * screen moves on at once when no ad is available. Skipping and the back key stay blocked until
 * the countdown from Latency_Calculation_Service.skipSeconds ends. Whether the ad assets are
 * clickable depends on AdConfig.clickEnabled and a stored click count compared with
 * AdConfig.clickLimit. This is evaluated after binding and again on every resume.
 */
package com.velvotor.matrixvpn.Ads_Module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.servers.ServerCache;

import java.util.Objects;
import java.util.Random;

/**
 * Full-screen native ad shown between two screens. It leaves through goNext(), which always
 * finishes this activity.
 */
public class MyAdActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance. onResume reads it and, when it is set, moves on
     * without an animation and clears it.
     */
    public static boolean shouldGoNext = false;
    /**
     * Kept by readIntentExtras. goNext later reads the forwarded "SourceIntentData" intent from
     * it.
     */
    Intent launchIntent;

    /**
     * Native Ad Variables
     */
    UnifiedNativeAdView nativeAdView;
    MediaView mediaView;
    ImageView skipButton;
    ImageView trialView;
    TextView skipTimerText;
    /**
     * Gates onBackPressed. It becomes true at once when the delay is 0, and otherwise when the
     * countdown finishes.
     */
    boolean skipEnabled = false;
    /**
     * Read once, when the instance is created, as a number of seconds.
     */
    int skipDelay = Latency_Calculation_Service.skipSeconds;
    /**
     * Decides where the ad holder comes from, and whether onDestroy also asks AdLoadManager to
     * destroy the ad for this placement.
     */
    AdPlacement adType;
    NativeAdHolder adHolder;
    CountDownTimer skipTimer;


    /**
     * Class name within this package that goNext starts. When it is null or empty, goNext only
     * finishes.
     */
    String destinationActivity = "";
    String sourceActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad);


        trialView = findViewById(R.id.ad_trial);

        nativeAdView = findViewById(R.id.parent_ad_view);
        skipTimerText = findViewById(R.id.ad_skip_bt_timer);
        skipButton = findViewById(R.id.ad_skip_bt);
        mediaView = findViewById(R.id.ad_media);


        //apply skip button style according to configurations
        applySkipButtonStyle();
        applyRandomColor();

        // Must run before the ad lookup below, which relies on adType and launchIntent.
        readIntentExtras();
        applyLayoutMargins();
        trialView.setOnClickListener(this);

        // Counted on every creation, including the case where no ad is available and the screen
        // moves on at once.
        ServerCache.incrementClickCounter(this, "SharedPrefAdShowed");
        //enable skip button
        setupSkipButton();
        // CACHE placements pass the "showWithRestriction" extra to the cache holder. Other
        // placements take their holder from the load manager.
        if (adType == AdPlacement.CACHE)
            adHolder = AdCacheHolder.getInstance().getNativeAdHolder(launchIntent.getExtras().getBoolean("showWithRestriction"));
        else
            adHolder = AdLoadManager.getInstance().removeAd(adType);


        // With no holder or no ad, nothing is shown and the destination starts immediately.
        if (adHolder == null || adHolder.getNativeAd() == null) {
            goNext();
        } else {
            populateNativeAd(adHolder.getNativeAd(), nativeAdView);
        }


    }


    @Override
    protected void onResume() {
        if (shouldGoNext) {
            // Suppresses the transition animation for this jump to the destination.
            overridePendingTransition(0, 0);
            goNext();
            shouldGoNext = false;
        }
        super.onResume();
        // Evaluated again on each resume, so a change to the stored click count while this screen
        // was hidden takes effect.
        updateClickability();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching views of a destroyed activity.
        if (skipTimer != null)
            skipTimer.cancel();
        if (adHolder != null && adHolder.getNativeAd() != null)
            adHolder.getNativeAd().destroy();
        if (adType != AdPlacement.CACHE)
            AdLoadManager.getInstance().destroyAd(adType);

    }

    /**
     * Back pressed section
     */
    @Override
    public void onBackPressed() {
        // Back does nothing until skipping is allowed. After that, super finishes this activity
        // and goNext also starts the destination.
        if (skipEnabled == true) {
            super.onBackPressed();
            goNext();
        }
    }

    /**
     * First registers each asset view with the ad view, then fills each one from the ad. Missing
     * or empty assets are hidden. The price is shown only when present; when it is absent, its
     * visibility is left as the layout sets it.
     */
    public void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


        // Installed before setNativeAd, so image children that the media view receives from then
        // on are stretched.
        fitMediaChildren(mediaView);
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Set other ad assets.
        if (nativeAd.getBody() == null || nativeAd.getBody().isEmpty()) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null || nativeAd.getCallToAction().isEmpty()) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() != null && !nativeAd.getPrice().isEmpty()) {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());

        }
        if (nativeAd.getStore() == null || nativeAd.getStore().isEmpty()) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // A rating of null or 0 hides the stars. For example, 4.5 is shown as 4.5 stars.
        if (nativeAd.getStarRating() == null || nativeAd.getStarRating() == 0) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(
                    nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null || nativeAd.getAdvertiser().isEmpty()) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Attaches the ad after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
        nativeAd.getVideoController();
        // Applies the click rule now that the asset views are registered.
        updateClickability();
    }

    public void setupSkipButton() {
        // A delay of 0 shows the skip icon immediately and wires it to skip.
        if (skipDelay == 0) {
            skipEnabled = true;
            skipTimerText.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(view -> onSkipClicked(view));
        } else {

            // Adds one second to the delay, so the first tick already reads the full delay. For
            // example, a 5 s delay gives 6000 ms, and the first tick at about 5999 ms shows 5.
            int skipMillis = (skipDelay * 1000) + 1000;
            skipTimer = new CountDownTimer(skipMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String.format("%02d", millisUntilFinished / (skipMillis * 10));

                    // millisUntilFinished is always below skipMillis × 10, so the modulo has no
                    // effect and this is whole seconds left. For example, 4980 gives 4.
                    int secondsLeft = (int) ((millisUntilFinished % (skipMillis * 10)) / 1000);
                    skipTimerText.setText("Skip ad after " + secondsLeft);

                }

                @Override
                public void onFinish() {
                    // From here on, back and skip work. The small icon is hidden, and the timer
                    // text becomes the clickable "Skip ad" label.
                    skipEnabled = true;
                    skipButton.setVisibility(View.GONE);
                    skipTimerText.setText("Skip ad");
                    skipTimerText.setVisibility(View.VISIBLE);

                    skipTimerText.setOnClickListener(view -> onSkipClicked(view));
                }

                // goNext only requests finish, so the native ad can still be destroyed after it
                // returns.
                private void onSkipClicked(View view) {
                    goNext();
                    if (adHolder != null && adHolder.getNativeAd() != null)
                        adHolder.getNativeAd().destroy();
                }
            }.start();
        }
    }


    /**
     * Click handler used when the skip delay is 0. It moves on and then destroys the ad.
     */
    private void onSkipClicked(View view) {
        goNext();

        if (adHolder != null && adHolder.getNativeAd() != null)
            adHolder.getNativeAd().destroy();
    }

    /**
     * Multiplies by screen density and truncates. For example, 28 dp at density 2.75 gives 77 px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);   //converting dp to request pixels
    }

    /**
     * AdConfig.skipButtonSize picks the size. Values 1, 2 and 3 are sized as listed, and any other
     * value falls back to 23 dp with 5 dp padding. Size 3 matches size 2 but also swaps in a
     * circular background.
     */
    public void applySkipButtonStyle() {

        int paddingPx;
        int widthHeightPx;
        switch (AdConfig.skipButtonSize) {
            case 1:
                paddingPx = dpToPx(this, 6f);
                widthHeightPx = dpToPx(this, 28f);
                break;
            case 2:
                paddingPx = dpToPx(this, 7f);
                widthHeightPx = dpToPx(this, 35f);
                break;
            case 3:
                paddingPx = dpToPx(this, 7f);
                widthHeightPx = dpToPx(this, 35f);
                skipButton.setBackgroundResource(R.drawable.shape_circular_skip_btn2);
                break;
            default:
                paddingPx = dpToPx(this, 5f);
                widthHeightPx = dpToPx(this, 23f);
                break;
        }
        // Width and height are set to the same value, so the button is always square.
        skipButton.getLayoutParams().width = widthHeightPx;
        skipButton.getLayoutParams().height = widthHeightPx;
        skipButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    private void applyRandomColor() {
        int[] colors = {
                R.color.adRandomColor1,
                R.color.adRandomColor2,
                R.color.adRandomColor3,
                R.color.adRandomColor4,
                R.color.adRandomColor5,
                R.color.adRandomColor6,
                R.color.adRandomColor7
        };

        // nextInt(7) returns 0 to 6, which covers exactly the seven entries of the array. The same
        // color is used for the ad background and the status bar.
        int randomNo = new Random().nextInt(7);
        nativeAdView.setBackgroundResource(colors[randomNo]);
        try {
            // setStatusBarColor exists only from API 21 (Lollipop). Any failure here is printed
            // and the screen continues.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, colors[randomNo]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any ImageView that the media view gains later is set to FIT_XY, so it fills the whole media
     * area.
     */
    private void fitMediaChildren(MediaView mediaView) {
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }


    public void applyLayoutMargins() {
        // Only when AdConfig.useCustomMargins is 0: the media view's top margin becomes 0, and the
        // skip button gets a 10 dp top margin and a 0 left margin. The other margins reuse each
        // view's padding values. Any other value keeps the layout's margins.
        if (AdConfig.useCustomMargins == 0) {
            ConstraintLayout.LayoutParams mediaParams = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
            mediaParams.setMargins(mediaView.getPaddingLeft(), 0, mediaView.getPaddingRight(), mediaView.getPaddingBottom());
            mediaView.setLayoutParams(mediaParams);

            ConstraintLayout.LayoutParams skipBtnParams = (ConstraintLayout.LayoutParams) skipButton.getLayoutParams();
            skipBtnParams.setMargins(dpToPx(this, 0f), dpToPx(this, 10f), skipButton.getPaddingRight(), skipButton.getPaddingBottom());
            skipButton.setLayoutParams(skipBtnParams);
        }


    }

    /**
     * Reuses the forwarded "SourceIntentData" intent when there is one, so its extras reach the
     * destination; otherwise it uses an empty intent. If launchIntent is null, the lookup throws,
     * the catch logs it, and finish still runs.
     */
    public void goNext() {
        try {
            if (destinationActivity != null && !destinationActivity.equals("")) {
                Intent intent = new Intent();

                if (launchIntent.getParcelableExtra("SourceIntentData") != null)
                    intent = launchIntent.getExtras().getParcelable("SourceIntentData");

                if (intent != null) {
                    intent.setClassName(getPackageName(), destinationActivity);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.e("d", "MyAdActivityLogData->" + "goNext(): " + "ERROR" + "\n" + Log.getStackTraceString(e));
        }
        finish();
    }



    /**
     * Clickable only when clicks are enabled and the stored "SharedPrefClickKey" count is below
     * AdConfig.clickLimit. For example, with a limit of 3, a count of 2 allows clicks and a count
     * of 3 blocks them. Each asset view is null-checked because onResume calls this even when no
     * ad was bound.
     */
    public void updateClickability() {

        boolean clickable;
        if (AdConfig.clickEnabled == true && ServerCache.getInteger(this, "SharedPrefClickKey") < AdConfig.clickLimit) {
            clickable = true;
        } else clickable = false;


        if (nativeAdView != null) {

            if (nativeAdView.getMediaView() != null)
                nativeAdView.getMediaView().setClickable(clickable);
            if (nativeAdView.getHeadlineView() != null)
                nativeAdView.getHeadlineView().setClickable(clickable);
            if (nativeAdView.getBodyView() != null)
                nativeAdView.getBodyView().setClickable(clickable);
            if (nativeAdView.getCallToActionView() != null)
                nativeAdView.getCallToActionView().setClickable(clickable);
            if (nativeAdView.getIconView() != null)
                nativeAdView.getIconView().setClickable(clickable);
            if (nativeAdView.getPriceView() != null)
                nativeAdView.getPriceView().setClickable(clickable);
            if (nativeAdView.getStarRatingView() != null)
                nativeAdView.getStarRatingView().setClickable(clickable);
            if (nativeAdView.getStoreView() != null)
                nativeAdView.getStoreView().setClickable(clickable);
            if (nativeAdView.getAdvertiserView() != null)
                nativeAdView.getAdvertiserView().setClickable(clickable);
        }
    }

    public void readIntentExtras() {

        launchIntent = getIntent();

        // With no intent, adType and destinationActivity keep their defaults. Otherwise the extras
        // are required: requireNonNull throws when the intent carries none.
        if (launchIntent == null) return;
        adType = (AdPlacement) Objects.requireNonNull(launchIntent.getExtras()).getSerializable("AdScreen");
        sourceActivity = Objects.requireNonNull(launchIntent.getExtras()).getString("SourceActivity");
        destinationActivity = Objects.requireNonNull(launchIntent.getExtras()).getString("DestinationActivity");

    }

    @Override
    public void onClick(View v) {
        // The trial view opens the premium dialog full screen. However that dialog is dismissed,
        // the screen then moves on to the destination.
        if (v.getId() == R.id.ad_trial) {

            PremiumDialog dialog = new PremiumDialog(MyAdActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setOnDismissListener(this::onDialogDismissed);

            dialog.show();

        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        goNext();
    }
}
