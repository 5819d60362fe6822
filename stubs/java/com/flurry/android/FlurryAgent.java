// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent and its Builder): it sends
// nothing; it logs each call to Logcat. Short names as the app calls them: a(String) version name,
// a(Context) session start, b(Context) session end; Builder a(boolean), b(boolean), a(long),
// a(int) options.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryStandIn";

    public static void a(String versionName) {
        Log.d(TAG, "version name " + versionName);
    }

    public static void a(Context context) {
        Log.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void b(Context context) {
        Log.d(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String name, Map<String, String> params) {
        Log.d(TAG, "event " + name + " " + params);
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        Log.d(TAG, "event " + name + " " + params + (timed ? " (timed)" : ""));
    }

    public static class Builder {

        public Builder a(boolean option) {
            return this;
        }

        public Builder b(boolean option) {
            return this;
        }

        public Builder a(long millis) {
            return this;
        }

        public Builder a(int logLevel) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d(TAG, "init, key " + apiKey);
        }
    }
}
