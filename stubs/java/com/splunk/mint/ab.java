// Stand-in for Splunk MINT crash reporting (com.splunk.mint; ab.a is the session start by the
// short name the app calls): it sends nothing; it logs the call to Logcat.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public class ab {

    public static void a(Application application, String apiKey) {
        Log.d("MintStandIn", "session start " + application.getPackageName() + ", key " + apiKey);
    }
}
