// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent and its Builder): it sends
// nothing; it logs each call to Logcat.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryStandIn";

    public static void setVersionName(String versionName) {
        Log.d(TAG, "version name " + versionName);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String name, Map<String, String> params) {
        Log.d(TAG, "event " + name + " " + params);
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        Log.d(TAG, "event " + name + " " + params + (timed ? " (timed)" : ""));
    }

    public static class Builder {

        /**
         * Each with-option ignores its argument in this stub, while Flurry's builder applies it
         * when build starts the agent.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d(TAG, "init, key " + apiKey);
        }
    }
}
