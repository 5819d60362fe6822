// Stand-in for Google Mobile Ads' UnifiedNativeAd (com.google.android.gms.ads.formats): one plain
// placeholder ad (text, a solid-colour icon and image). Getters by the names the app calls:
// getHeadline(), c() body, d() icon, e() call to action, f() advertiser, g() star rating,
// h() store, i() price, j() called after binding (result unused), k() destroy. A click on a bound
// view reports AdListener.e() to the listener given to the AdLoader.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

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

        public Drawable a() {
            return drawable;
        }
    }

    public String getHeadline() {
        return "Placeholder ad";
    }

    public String c() {
        return "Placeholder ad text";
    }

    public Image d() {
        return icon;
    }

    public String e() {
        return "Open";
    }

    public String f() {
        return "Placeholder advertiser";
    }

    public Double g() {
        return 4.0;
    }

    public String h() {
        return "Store";
    }

    public String i() {
        return "Free";
    }

    public void j() {
    }

    public void k() {
        adListener = null;
    }

    void click() {
        if (adListener != null)
            adListener.e();
    }
}
