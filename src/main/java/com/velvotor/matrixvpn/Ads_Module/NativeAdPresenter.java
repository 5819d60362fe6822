/*
 * Fills one screen's card with a native ad. It inflates the ad card layout, registers each asset
 * view with the UnifiedNativeAdView, writes the ad's text and icon into those views, and swaps the
 * result in as the card's only child. The view built by the last successful showAd stays in a
 * field, so updateClickability can apply the click rule again later without rebuilding anything.
 * setSkipClickListener must come before showAd, because a listener set afterwards never reaches a
 * button that is already shown.
 */
package com.velvotor.matrixvpn.Ads_Module;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.velvotor.matrixvpn.R;
import com.velvotor.servers.ServerCache;

/**
 * Shows an on-screen native ad (from OnScreenAdCache) inside a screen's card. With no ad the card
 * is hidden. The skip button shows only when the screen gives a skip listener.
 */
public class NativeAdPresenter {
    private final Activity activity;
    private final MaterialCardView cardView;
    private final AdPlacement placement;
    /**
     * Set only by a showAd that has an ad; a later call without one hides the card but leaves the
     * earlier view here.
     */
    private UnifiedNativeAdView nativeAdView;
    private View.OnClickListener skipClickListener;

    public NativeAdPresenter(Activity activity, MaterialCardView cardView, AdPlacement placement) {
        this.activity = activity;
        this.cardView = cardView;
        this.placement = placement;
    }

    public void setSkipClickListener(View.OnClickListener skipClickListener) {
        this.skipClickListener = skipClickListener;
    }

    public void showAd(NativeAdHolder adHolder) {
        // Returns before anything is inflated, so the card is never left holding an empty frame;
        // the placement name in the log tells which screen had nothing.
        if (adHolder == null || adHolder.getNativeAd() == null) {
            Log.d("NativeAdPresenterLogData", "showAd(): no ad for " + placement.name());
            cardView.setVisibility(View.GONE);
            return;
        }
        UnifiedNativeAd nativeAd = adHolder.getNativeAd();
        // Inflated with attachToRoot false: the card is emptied and the view is added further
        // down, only after the ad has been bound.
        nativeAdView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.native_ad_card, cardView, false);
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Body, call to action and icon are optional; a missing or empty asset hides its own view
        // instead of leaving blank space, while the headline is always set.
        if (nativeAd.getBody() == null || nativeAd.getBody().isEmpty()) {
            nativeAdView.getBodyView().setVisibility(View.GONE);
        } else {
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null || nativeAd.getCallToAction().isEmpty()) {
            nativeAdView.getCallToActionView().setVisibility(View.GONE);
        } else {
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        View skipButton = nativeAdView.findViewById(R.id.ad_skip_bt);
        // Without a listener the button keeps whatever visibility the layout gives it.
        if (skipClickListener != null) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(skipClickListener);
        }

        // setNativeAd runs only after every asset view is registered and filled, so the SDK binds
        // to the finished view.
        nativeAdView.setNativeAd(nativeAd);
        cardView.removeAllViews();
        cardView.addView(nativeAdView);
        cardView.setVisibility(View.VISIBLE);
        updateClickability();
    }

    /**
     * Same rule as MyAdActivity: the ad views are clickable only while clicks are enabled and the
     * stored click count is below clickLimit.
     */
    public void updateClickability() {
        if (nativeAdView == null)
            return;
        // Example: with clickLimit 3 and a stored click count of 3, every asset becomes
        // unclickable; with clicks disabled the same happens whatever the count.
        boolean clickable = AdConfig.clickEnabled && ServerCache.getInteger(activity, "SharedPrefClickKey") < AdConfig.clickLimit;
        View[] views = {nativeAdView.getMediaView(), nativeAdView.getHeadlineView(), nativeAdView.getBodyView(),
                nativeAdView.getCallToActionView(), nativeAdView.getIconView()};
        for (View view : views)
            if (view != null)
                view.setClickable(clickable);
    }
}
