/*
 * Checks when VPN_Disconnection_Activity shows its rating box and what the stars open.
 * afterSession stores whether the user has already rated, creates VPN_Time_Service so its static
 * startTime is set, and moves that time back by the session's minutes before opening the screen.
 * Rating 3 stars is checked to open a mail intent, and 4 stars the store page, after which the
 * rated flag is set.
 */
package com.velvotor.matrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import replacement.ReplacementServer;

/** The disconnected screen's rating box: shown for a session of 10 minutes or more not yet rated. */
@RunWith(RobolectricTestRunner.class)
public class VPN_Disconnection_ActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before the screen starts its speed test.
        ReplacementServer.start(); // the screen's speed test downloads from it
    }

    /** Opens the screen after a session of the given minutes, begun when the connected screen started the timer. */
    private ActivityController<VPN_Disconnection_Activity> afterSession(int minutes, boolean rated) {
        // Stores whether the user has already rated.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("clicked_rating_Value", rated).apply();
        Robolectric.buildService(VPN_Time_Service.class).create();
        // startTime is static and set when the service is created; 12 minutes moves it back 12 ×
        // 60000 = 720000 ms, and the long literal keeps the product in long arithmetic.
        VPN_Time_Service.startTime = new Date(VPN_Time_Service.startTime.getTime() - minutes * 60_000L);
        ActivityController<VPN_Disconnection_Activity> controller = Robolectric.buildActivity(VPN_Disconnection_Activity.class).setup();
        // Runs the work the screen posted while it started.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int ratingBox(VPN_Disconnection_Activity activity) {
        return activity.findViewById(R.id.dis_linear_value).getVisibility();
    }

    private Intent rate(VPN_Disconnection_Activity activity, int stars) {
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(stars);
        // Setting the rating fires the bar's listener; getNextStartedActivity then takes the
        // intent that the listener started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tenMinutesNotRatedShowsTheBoxWhoseStarsOpenMailOrStore() {
        VPN_Disconnection_Activity activity = afterSession(12, false).get();
        assertEquals(View.VISIBLE, ratingBox(activity));
        // Hours and minutes are fixed at "00h:12m:"; the seconds depend on how long the test
        // takes.
        assertTrue(((TextView) activity.findViewById(R.id.Duration)).getText().toString().startsWith("00h:12m:"));

        Intent mail = rate(activity, 3);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The second rating on the same screen opens the store page.
        Intent store = rate(activity, 4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.velvotor.matrixvpn", store.getDataString());
        // Rating sets the flag that hides the box on later sessions.
        assertTrue(app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("clicked_rating_Value", false));
    }

    @Test
    public void alreadyRatedHidesTheBox() {
        assertEquals(View.GONE, ratingBox(afterSession(12, true).get()));
    }

    @Test
    public void underTenMinutesHidesTheBoxAlsoOnReturn() {
        ActivityController<VPN_Disconnection_Activity> controller = afterSession(9, false);
        assertEquals(View.GONE, ratingBox(controller.get()));
        // A full pause-to-resume round trip checks that returning to the screen does not show the
        // box.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, ratingBox(controller.get()));
    }
}
