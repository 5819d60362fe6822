// Stand-in for Facebook app events (com.facebook.appevents.AppEventsLogger): it sends nothing; it
// logs each call to Logcat.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "FacebookStandIn";

    public static void activateApp(Application application) {
        Log.d(TAG, "activate app " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }
}
