// Stand-in for the Google Consent SDK's ConsentFormListener (com.google.ads.consent), by the names
// the app overrides: a() form loaded, b() form opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void a() {
    }

    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
