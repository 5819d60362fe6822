// Stand-in for Splunk MINT crash reporting (com.splunk.mint.Mint): it sends nothing; it logs the
// session start to Logcat.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public class Mint {

    public static void initAndStartSession(Application application, String apiKey) {
        Log.d("MintStandIn", "session start " + application.getPackageName() + ", key " + apiKey);
    }
}
