/*
 * Tests the settings screen in one run with two opens from the home menu. First, as an unpaid user
 * after the server-list fetch, the native ad shows and two switch taps are stored in "DATA". In
 * the same open, the privacy entry starts a view intent and About opens through the ad path. Then,
 * as a paid user, the ad stays hidden and all three switches flip back from their stored values.
 * The run ends by checking that the lifecycle removes the idle callback.
 */
package com.velvotor.matrixvpn.Settings_Feature;

import static com.velvotor.matrixvpn.HomeMenuRun.app;
import static com.velvotor.matrixvpn.HomeMenuRun.data;
import static com.velvotor.matrixvpn.HomeMenuRun.fetchServerList;
import static com.velvotor.matrixvpn.HomeMenuRun.next;
import static com.velvotor.matrixvpn.HomeMenuRun.openFromHomeMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvotor.matrixvpn.About_Us_Feature.About_Us_Screen;
import com.velvotor.matrixvpn.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.ReplacementServer;

// The settings job: three switches kept in "DATA", the privacy link, and About through navigateWithAd.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start();
    }

    @Test
    public void switchesKept_privacyLinkOpens_aboutShowsItsText_adForUnpaidOnly_backLeavesNoIdleCallback() throws Exception {
        // The fetch stores the ad units and loads the ads, which the unpaid ad check below needs.
        fetchServerList();
        ActivityController<Settings_Screen> settings = openFromHomeMenu(R.id.menu_settings, Settings_Screen.class);
        assertAd(settings.get(), true);

        // Defaults off, on, on: a tap flips each and stores the new value.
        settings.get().findViewById(R.id.switch_value).performClick();
        settings.get().findViewById(R.id.switch_value3).performClick();
        // Each getBoolean default is the opposite of the expected value, so the check fails if the
        // tap did not write the key.
        assertTrue(data().getBoolean("radio_value", false));
        assertFalse(data().getBoolean("radio_value3", true));

        settings.get().findViewById(R.id.privacy_policy).performClick();
        // The application's queue sees starts from any activity, including this link.
        Intent privacy = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.vendor.example/policy/privacypolicy.txt", privacy.getDataString());

        settings.get().findViewById(R.id.about_us_settings).performClick();
        // next() clicks past the full-screen ad if one comes first, then builds the About screen.
        About_Us_Screen about = next(About_Us_Screen.class).get();
        // Checks the text the About screen puts in its second description field.
        assertEquals("1.2.6", ((TextView) about.findViewById(R.id.textViewdescription2)).getText().toString());
        // The screen's back button closes it before the paid reopen.
        settings.get().findViewById(R.id.back_pressed).performClick();
        settings.pause().stop().destroy();

        // A paid user opens it again: no ad, and each switch shows its stored value (a tap flips it back).
        data().edit().putBoolean("is_payment_status", true).commit();
        settings = openFromHomeMenu(R.id.menu_settings, Settings_Screen.class);
        assertAd(settings.get(), false);
        settings.get().findViewById(R.id.switch_value).performClick();
        settings.get().findViewById(R.id.switch_value2).performClick();
        settings.get().findViewById(R.id.switch_value3).performClick();
        // Again the defaults are opposite: radio_value goes true to false, radio_value2 goes from
        // its default on to off, and radio_value3 goes false to true.
        assertFalse(data().getBoolean("radio_value", true));
        assertFalse(data().getBoolean("radio_value2", true));
        assertTrue(data().getBoolean("radio_value3", false));

        // The system back leaves the screen; its two-hour idle callback must not outlive it.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        // The idle callback is checked only after the controller has destroyed the screen.
        assertFalse(settings.get().idleHandler.hasCallbacks(settings.get().idleRunnable));
    }

    private static void assertAd(Settings_Screen screen, boolean shown) {
        ViewGroup card = screen.findViewById(R.id.native_ad_cardview);
        // A card counts as showing an ad only when it is visible and holds at least one child.
        assertEquals(shown, card.getVisibility() == View.VISIBLE && card.getChildCount() > 0);
    }
}
