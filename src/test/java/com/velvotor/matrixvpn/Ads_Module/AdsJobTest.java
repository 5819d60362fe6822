/*
 * Drives the ad flow under Robolectric. Before each test, the server config from the stub JSON is
 * applied through the service's applyAdConfig. The tests then open Settings and call
 * AdsUtils.startActivityWithForceAd toward About, and check which activity is started next. The
 * forcedAdToAbout helper also sets the settings controller, which clickLimitReached reads later,
 * so that test calls the helper first. The main looper is idled or moved forward so that preloads,
 * the skip countdown and the checks made on resume run on the test thread. The level test changes
 * the static AdConfig.nativeLevelsOnDemand and puts its default back in a finally block.
 */
package com.velvotor.matrixvpn.Ads_Module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvotor.matrixvpn.About_Us_Feature.About_Us_Screen;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Settings_Feature.Settings_Screen;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.servers.ServerCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

// The ads job for unpaid users: the full-screen ad between two screens (Settings to About), its skip
// timer and trial view, the click limit, the back-press ad; and a paid user who sees none.
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
    /**
     * The Application that Robolectric builds for the test; its shadow records the activities that
     * are started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by forcedAdToAbout and by two tests; clickLimitReached uses the value the helper left
     * here.
     */
    private ActivityController<Settings_Screen> settings;

    // The server's config as the server-list job applies it: skip_sec, then the adunits (click limit,
    // click switch and ad ids), which end in AdCacheHolder.preloadAds() and OnScreenAdCache.loadAll().
    @Before
    public void serverConfig() throws Exception {
        // The static is filled here because no splash screen runs in these tests.
        Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        JSONObject api = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/servers.json")), StandardCharsets.UTF_8));
        Latency_Calculation_Service.skipSeconds = api.getInt("skip_sec");
        // applyAdConfig takes the adunits object as a Base64 string of its UTF-8 JSON, so the
        // object is serialised and then encoded.
        String adunits = Base64.getEncoder().encodeToString(api.getJSONObject("adunits").toString().getBytes(StandardCharsets.UTF_8));
        // The service is only built, never created or started, so only applyAdConfig's own work
        // runs.
        Robolectric.buildService(Latency_Calculation_Service.class).get().applyAdConfig(adunits);
        // Idling lets the work that the preloads queued on the main looper finish before the tests
        // check the caches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaid_forcedAdBetweenScreens_showsAdAndTimer_trialOpensPremium_skipGoesOn() {
        // After the config, a level-1 native ad and a level-1 interstitial are both cached, and
        // the forced ad below relies on them.
        assertTrue(AdCacheHolder.getInstance().hasCachedAd(AdType.NATIVE, AdPriority.LEVEL_1));
        assertTrue(AdCacheHolder.getInstance().hasCachedAd(AdType.INTERSTITIAL, AdPriority.LEVEL_1));
        assertTrue(OnScreenAdCache.getInstance().hasCachedAd(AdPlacement.ONSCREEN_DISCONNECTION));
        // The location placement keeps its ids in config order, so index 2 is the third.
        assertEquals("native-map-3", AdPlacement.ONSCREEN_LOCATION.getAdIds()[2]);

        MyAdActivity ad = forcedAdToAbout().setup().get();
        assertEquals("Placeholder ad", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_call_to_action).getVisibility());
        // After one second the countdown text is showing, but skip_sec has not yet passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView timer = ad.findViewById(R.id.ad_skip_bt_timer);
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("Skip ad after "));

        ad.findViewById(R.id.ad_trial).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Moving skip_sec plus one second forward lets the countdown end, so the timer text
        // becomes the plain skip label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Latency_Calculation_Service.skipSeconds + 1));
        assertEquals("Skip ad", timer.getText().toString());
        // Cleared so that the next started activity is the one the skip click starts.
        shadowOf(app).clearNextStartedActivities();
        timer.performClick();
        assertEquals(About_Us_Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    @Test
    public void paid_noAd_goesStraightThrough() {
        // commit writes the flag at once, so Settings reads it as paid when it is built next.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("is_payment_status", true).commit();
        settings = Robolectric.buildActivity(Settings_Screen.class).setup();
        // No child views: a paid user's Settings card gets no ad view.
        assertEquals(0, ((ViewGroup) settings.get().findViewById(R.id.native_ad_cardview)).getChildCount());
        shadowOf(app).clearNextStartedActivities();

        AdsUtils.startActivityWithForceAd(settings.get(), About_Us_Screen.class, new Intent());
        assertEquals(About_Us_Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // The shown-ad counter stays at 0, so no ad was counted for the paid user.
        assertEquals(0, ServerCache.getInteger(app, "SharedPrefAdShowed"));
    }

    @Test
    public void clickLimitReached_adViewsUnclickable() {
        ActivityController<MyAdActivity> ad = forcedAdToAbout().setup();
        View settingsAd = settings.get().findViewById(R.id.native_ad_cardview).findViewById(R.id.ad_call_to_action);
        View fullScreenAd = ad.get().findViewById(R.id.ad_call_to_action);
        assertTrue(settingsAd.isClickable());
        assertTrue(fullScreenAd.isClickable());

        // A click counter equal to AdConfig.clickLimit already counts as the limit being reached.
        ServerCache.saveInteger(app, "SharedPrefClickKey", AdConfig.clickLimit);
        // The views turn unclickable only after a pause and a resume, so each screen checks the
        // counter when it resumes.
        ad.pause().resume();
        settings.pause().resume();
        assertFalse(fullScreenAd.isClickable());
        assertFalse(ad.get().findViewById(R.id.ad_headline).isClickable());
        assertFalse(settingsAd.isClickable());
    }

    // The mended slip: with a native ad cached, the back-press ad opens the ad screen.
    @Test
    public void unpaid_backPressAd_opensAdScreen() {
        settings = Robolectric.buildActivity(Settings_Screen.class).setup();
        shadowOf(app).clearNextStartedActivities();
        AdsUtils.showBackPressAd(settings.get());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MyAdActivity.class.getName(), next.getComponent().getClassName());
    }

    // About takes only the on-demand levels; with the list [3], the cached level 3 ad is shown.
    @Test
    public void unpaid_onDemandLevel3Only_showsLevel3Ad() {
        // The only level allowed is 3, so the level-1 ad that is also cached is passed over.
        AdConfig.nativeLevelsOnDemand = Arrays.asList(3);
        try {
            MyAdActivity ad = forcedAdToAbout().setup().get();
            assertFalse(ad.isFinishing());
            assertEquals(AdPriority.LEVEL_3, ad.adHolder.getLevel());
        } finally {
            // Puts back the default list so that later tests in the same process see [1, 2, 3].
            AdConfig.nativeLevelsOnDemand = Arrays.asList(1, 2, 3);
        }
    }

    // Settings is open (its on-screen ad shown); the app forces the full-screen ad on the way to About.
    private ActivityController<MyAdActivity> forcedAdToAbout() {
        settings = Robolectric.buildActivity(Settings_Screen.class).setup();
        // For an unpaid user the Settings ad card is visible before the forced ad.
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.native_ad_cardview).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        AdsUtils.startActivityWithForceAd(settings.get(), About_Us_Screen.class, new Intent());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MyAdActivity.class.getName(), next.getComponent().getClassName());
        // The ad screen is built from the started intent itself, so it gets whatever extras
        // startActivityWithForceAd put in it.
        return Robolectric.buildActivity(MyAdActivity.class, next);
    }
}
