/*
 * Opens the premium dialog from the home menu and checks its plan slides, prices, purchase,
 * restore and terms buttons under Robolectric. setUp idles the main looper so that the billing
 * answers arrive before the dialog is read. paid() reads the "is_payment_status" flag in the DATA
 * preferences, and each test uses it to show that nothing marked the user as paid.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** The premium dialog from the home menu, against the billing stand-in (which has no purchase). */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

    /**
     * The dialog found after the menu click; text() reads its views.
     */
    private Dialog dialog;

    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start(); // no outside host is reached
    }

    @Before
    public void openFromHomeMenu() {
        // The flag is static, so it is reset; the purchase test then checks that it stays false.
        Home_Screen.isVpnEnabled = false;
        Home_Menu_Navigation_Screen home = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        home.findViewById(R.id.menu_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // billing set-up and the product queries
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PremiumDialog && dialog.isShowing());
    }

    /**
     * False when the flag was never written.
     */
    private static boolean paid() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE)
                .getBoolean("is_payment_status", false);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void purchase_pagesShowsThePricesAndTheChosenPlanEndsUnpaid() {
        ViewPager slides = dialog.findViewById(R.id.viewPager);
        // Three slides, and the prices are checked with the last one, at index 2, selected.
        assertEquals(3, slides.getAdapter().getCount());
        slides.setCurrentItem(2);
        assertEquals(2, slides.getCurrentItem());
        assertEquals("$1.99", text(R.id.third));
        assertEquals("$4.99", text(R.id.thirdmonth));
        assertEquals("$29.99", text(R.id.twelveemonth));
        // The text has a leading space, so the match is exact.
        assertEquals(" $4.99/mo", text(R.id.fourthmonth));

        // A plan is picked before the purchase button is pressed.
        dialog.findViewById(R.id.premium_mid).performClick();
        dialog.findViewById(R.id.premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast()); // the flow started ("Error" otherwise)
        assertTrue(dialog.isShowing()); // the store answered "canceled": nothing acknowledged
        assertFalse(paid());
        assertFalse(Home_Screen.isVpnEnabled);
    }

    @Test
    public void restoreFindsNoSubscriptionAndTermsOpenTheTermsPage() {
        // With no purchase to restore, the toast reads "No Subscription" and the flag stays false.
        dialog.findViewById(R.id.restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Subscription", ShadowToast.getTextOfLatestToast());
        assertFalse(paid());

        dialog.findViewById(R.id.terms_page).performClick();
        // The terms button starts an ACTION_VIEW intent with the terms page address as its data.
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.appmaker.example/policy/termofusage.txt", terms.getDataString());
    }
}
