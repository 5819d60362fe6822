// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): it sends nothing; it logs each call
// to Logcat.
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookStandIn";

    public static void setApplicationId(String applicationId) {
        Log.d(TAG, "application id " + applicationId);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "logging behavior " + behavior);
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.d(TAG, "debug " + enabled);
    }

    public static void setAutoInitEnabled(boolean enabled) {
        Log.d(TAG, "auto init " + enabled);
    }

    public static void fullyInitialize() {
        Log.d(TAG, "initialize");
    }
}
