// Stand-in for Google Mobile Ads' UnifiedNativeAd (com.google.android.gms.ads.formats): one plain
// placeholder ad (text, a solid-colour icon and image), with no video. A click on a bound view
// reports onAdClicked to the listener given to the AdLoader.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private AdListener adListener;
    private final Image icon = new Image(new ColorDrawable(Color.rgb(0x9E, 0x9E, 0x9E)));
    final Drawable mediaImage = new ColorDrawable(Color.rgb(0xBD, 0xBD, 0xBD));

    public UnifiedNativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    /**
     * Every asset getter returns a fixed placeholder here, while the SDK gives the assets of the
     * ad it served.
     */
    public String getHeadline() {
        return "Placeholder ad";
    }

    public String getBody() {
        return "Placeholder ad text";
    }

    public Image getIcon() {
        return icon;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Placeholder advertiser";
    }

    public Double getStarRating() {
        return 4.0;
    }

    public String getStore() {
        return "Store";
    }

    public String getPrice() {
        return "Free";
    }

    public VideoController getVideoController() {
        return null;
    }

    public void destroy() {
        adListener = null;
    }

    void click() {
        if (adListener != null)
            adListener.onAdClicked();
    }
}
