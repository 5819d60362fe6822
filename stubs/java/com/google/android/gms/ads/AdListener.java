// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the ad callbacks, by the
// names the app overrides: a() loaded, c() closed, e() clicked, onAdFailedToLoad(int).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void c() {
    }

    public void e() {
    }
}
