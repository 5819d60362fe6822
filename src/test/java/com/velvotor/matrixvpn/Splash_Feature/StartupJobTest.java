/*
 * Drives Splash_Screen's start-up under Robolectric: the first run through the shortcut screen and
 * Terms to the home menu, and later runs online, offline or without accepted terms. pass advances
 * the main looper's clock so that the splash delays can be checked to the millisecond, with
 * nothing started shortly before the delay ends and the next screen started when it ends. next
 * follows started activities through HomeMenuRun, and assertService takes started services in
 * order. Shared state lives in the "DATA" preferences, with its isLogin flag, and in ServerCache's
 * ad counters.
 */
package com.velvotor.matrixvpn.Splash_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velvotor.Home_Shortcut_Feature;
import com.velvotor.Stop_Service_On_App_Destroy;
import com.velvotor.matrixvpn.HomeMenuRun;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Terms_Conditions_Feature.Terms_Conditions_Screen;
import com.velvotor.servers.ServerCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;

import java.time.Duration;

/** The start-up job: first run through the shortcut screen and Terms to the home menu, and later runs. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {

    /**
     * Used both as a context and through its shadow, which records the activities and services it
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Android 14 refuses a receiver registered without an export flag from an app that targets 34,
    // as the manifest does; Robolectric checks that only when asked.
    @BeforeClass
    public static void checkReceiverExportFlags() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
    }

    @AfterClass
    public static void stopCheckingReceiverExportFlags() {
        // Cleared after the class so that other test classes run without the export-flag check.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    private static void pass(long millis) {
        // Runs every main-looper task that falls due within the given time; pass(0) runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen the app started, past a full-screen ad if one comes first. */
    private Activity next(Class<? extends Activity> expected) {
        return HomeMenuRun.next(expected).get();
    }

    private void assertService(Class<?> service) {
        // getNextStartedService removes the intent it returns, so successive calls check the order
        // in which services started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started, expected " + service.getSimpleName(), intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
    }

    /** Splash, then the shortcut screen; returns it once it has answered. */
    private Home_Shortcut_Feature firstRunToShortcutScreen() {
        // setup() takes the splash through create, start and resume.
        Robolectric.buildActivity(Splash_Screen.class).setup();
        pass(0);
        return (Home_Shortcut_Feature) next(Home_Shortcut_Feature.class);
    }

    private void acceptTerms() {
        next(Terms_Conditions_Screen.class).findViewById(R.id.terms_accept).performClick();
        next(Home_Menu_Navigation_Screen.class);
    }

    private String shortcutResult(Activity shortcutScreen) {
        // Checks the result code, then returns the "result" extra the shortcut screen set.
        assertEquals(Activity.RESULT_OK, shadowOf(shortcutScreen).getResultCode());
        return shadowOf(shortcutScreen).getResultIntent().getStringExtra("result");
    }

    @Test
    public void firstRunPinsTheShortcutThenTermsThenHomeMenu() {
        Home_Shortcut_Feature shortcutScreen = firstRunToShortcutScreen();
        // The launcher shadow supports pinning by default, so the screen answers "approve".
        assertEquals("approve", shortcutResult(shortcutScreen));
        // The shortcut carries the id Splash sends, the app's name.
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(app.getString(R.string.app_name), pinned.getId());
        // The server-list service starts first, then the service for the app's destruction.
        assertService(Latency_Calculation_Service.class);
        assertService(Stop_Service_On_App_Destroy.class);

        // After 3900 ms nothing has opened, and 100 ms later (4000 ms in all) Terms opens: the
        // first-run delay is exactly 4 s.
        pass(3900);
        assertNull(shadowOf(app).peekNextStartedActivity());
        pass(100);
        acceptTerms();
        // isLogin is set only once the terms are accepted.
        assertTrue(app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }

    @Test
    public void consentFormShowsOnTheSplashScreen() {
        Splash_Screen splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        pass(0);
        // The consent form is the latest dialog, and its context wraps the splash activity itself.
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertSame(splash, ((ContextWrapper) form.getContext()).getBaseContext());
    }

    @Test
    public void laterRunStartsTheServerListAndOpensTheHomeMenu() {
        firstRunToShortcutScreen();
        pass(4000);
        acceptTerms();
        // Services from the first run are cleared, so only the second splash's starts are checked.
        shadowOf(app).clearStartedServices();

        Robolectric.buildActivity(Splash_Screen.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Latency_Calculation_Service.class.getName(), service.getComponent().getClassName());
        // A missing extra would read as 0, so this also checks that the extra is present.
        assertEquals(1, service.getIntExtra("Scenario", 0));
        assertService(Stop_Service_On_App_Destroy.class);
        // A later online run waits 9900 + 100 = 10000 ms before opening the home menu.
        pass(9900);
        assertNull(shadowOf(app).peekNextStartedActivity());
        pass(100);
        next(Home_Menu_Navigation_Screen.class);
    }

    @Test
    public void laterRunWithoutAcceptedTermsOpensTerms() {
        firstRunToShortcutScreen();
        pass(4000);
        next(Terms_Conditions_Screen.class);

        Robolectric.buildActivity(Splash_Screen.class).setup();
        // Terms were never accepted, so after the 10 s delay Terms opens again instead of the home
        // menu.
        pass(10000);
        next(Terms_Conditions_Screen.class);
    }

    @Test
    public void laterRunOfflineStartsNoServiceAndGoesOn() {
        firstRunToShortcutScreen();
        pass(4000);
        acceptTerms();
        shadowOf(app).clearStartedServices();
        // With no active network the device counts as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(Splash_Screen.class).setup();
        // Offline, the delay is 7900 + 100 = 8000 ms, and no service starts.
        pass(7900);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        pass(100);
        next(Home_Menu_Navigation_Screen.class);
    }

    @Test
    public void adCountersResetOnALaterRunOnceADayHasPassed() {
        firstRunToShortcutScreen();
        // The click counter starts at 1 on the first run.
        ServerCache.incrementClickCounter(app, "SharedPrefClickKey");

        Robolectric.buildActivity(Splash_Screen.class).setup();
        // A second run within the same day leaves the counter at 1.
        assertEquals(1, ServerCache.getInteger(app, "SharedPrefClickKey"));

        long lastRun = ServerCache.getLong(app, "SharedPrefLastLoginDate");
        // Moves the stored last-login time back 24 h, so the next run sees a full day since then
        // and resets the counter to 0.
        ServerCache.saveLong(app, "SharedPrefLastLoginDate", lastRun - Duration.ofHours(24).toMillis());
        Robolectric.buildActivity(Splash_Screen.class).setup();
        assertEquals(0, ServerCache.getInteger(app, "SharedPrefClickKey"));
    }

    @Test
    public void shortcutScreenGoesOnWhenTheLauncherCannotPin() {
        ShadowShortcutManager launcher = shadowOf(app.getSystemService(ShortcutManager.class));
        // The launcher reports that it cannot pin, so the screen answers "deny" at once.
        launcher.setIsRequestPinShortcutSupported(false);
        Home_Shortcut_Feature shortcutScreen = firstRunToShortcutScreen();
        assertEquals("deny", shortcutResult(shortcutScreen));
        pass(4000);
        next(Terms_Conditions_Screen.class);
    }

    /** A launcher that shows its pin dialog and never answers, as when the user refuses. */
    @Implements(ShortcutManager.class)
    public static class RefusingLauncher extends ShadowShortcutManager {
        @Implementation
        protected boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender resultIntent) {
            // Reports that the request was accepted, but never sends the result intent.
            return true;
        }
    }

    @Test
    @Config(shadows = RefusingLauncher.class)
    public void shortcutScreenGoesOnWhenTheLauncherRefuses() throws InterruptedException {
        Home_Shortcut_Feature shortcutScreen = firstRunToShortcutScreen();
        // The deny timer runs on a real background thread for 2 s.
        for (int i = 0; i < 100 && shadowOf(shortcutScreen).getResultIntent() == null; i++) {
            Thread.sleep(50);
            pass(0);
        }
        assertEquals("deny", shortcutResult(shortcutScreen));
        assertTrue(shortcutScreen.isFinishing());
        pass(4000);
        next(Terms_Conditions_Screen.class);
        // Denying the shortcut does not log in; isLogin waits for the terms.
        assertFalse(app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }
}
