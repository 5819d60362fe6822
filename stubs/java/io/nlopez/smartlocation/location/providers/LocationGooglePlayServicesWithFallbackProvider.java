// Stand-in for the smart-location library's location provider (io.nlopez.smartlocation):
// Location_Screen only constructs it, so it only keeps the context.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;

public class LocationGooglePlayServicesWithFallbackProvider {
    private final Context context;

    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
        this.context = context;
    }
}
