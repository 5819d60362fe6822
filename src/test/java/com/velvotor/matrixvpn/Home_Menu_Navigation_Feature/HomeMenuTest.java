/*
 * Checks the home menu's navigation under Robolectric with one menu activity: as a paid user, four
 * entries are clicked in turn and the activity each one starts is compared with the expected
 * screen. The premium entry is then checked to show a PremiumDialog instead of starting an
 * activity.
 */
package com.velvotor.matrixvpn.Home_Menu_Navigation_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.velvotor.matrixvpn.Change_Server_Feature.Change_Server_Screen;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.Location_Feature.Location_Screen;
import com.velvotor.matrixvpn.Proxy_Apps_Feature.Proxy_Apps_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Settings_Feature.Settings_Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    // The home menu is the hub: each entry opens its screen (a paid user, so no ad comes between), and the premium entry shows the dialog.
    @Test
    public void eachEntryOpensItsScreen() {
        Home_Menu_Navigation_Screen menu = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        // commit() writes before it returns, so the paid flag is in place before the first click
        // reads it.
        menu.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("is_payment_status", true).commit();
        // entries and screens are parallel arrays: index i pairs a menu entry with the screen it
        // must start, so both must keep the same order and length.
        int[] entries = {R.id.menu_change_server, R.id.menu_location, R.id.menu_proxy_apps, R.id.menu_settings};
        Class<?>[] screens = {Change_Server_Screen.class, Location_Screen.class, Proxy_Apps_Screen.class, Settings_Screen.class};
        for (int i = 0; i < entries.length; i++) {
            menu.findViewById(entries[i]).performClick();
            // getNextStartedActivity takes the oldest intent still in the queue, so each click's
            // intent is checked before the next click adds another.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        menu.findViewById(R.id.menu_premium).performClick();
        // getLatestDialog returns the last dialog created, so this holds only if the premium click
        // shows a dialog of that type.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumDialog);
    }
}
