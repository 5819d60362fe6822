// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): it sends nothing; it logs each call
// to Logcat. Short names as the app calls them: a(String) application id, a(LoggingBehavior),
// a(boolean), b(boolean), c().
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookStandIn";

    public static void a(String applicationId) {
        Log.d(TAG, "application id " + applicationId);
    }

    public static void a(LoggingBehavior behavior) {
        Log.d(TAG, "logging behavior " + behavior);
    }

    public static void a(boolean flag) {
        Log.d(TAG, "a(" + flag + ")");
    }

    public static void b(boolean flag) {
        Log.d(TAG, "b(" + flag + ")");
    }

    public static void c() {
        Log.d(TAG, "c()");
    }
}
