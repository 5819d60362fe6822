/*
 * Walks the change-server flow end to end under Robolectric. setUp clears the VPN flag, fetches
 * the server list and builds the home menu screen. Each test then picks a row in the free or
 * premium list and checks what ServerCache saved and which engine the home screen starts. The
 * country helper scrolls a list until a row reads "Name (", and the city helper expands that row
 * and matches "City_". assertOpenVpnTo takes the next OpenVPNService start, drives it, and clears
 * the started services so that later checks see only new starts. pass() moves the main looper on
 * after each click so that the queued work runs.
 */
package com.velvotor.matrixvpn.Change_Server_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.Premiun_servers_fragment;
import com.velvotor.matrixvpn.HomeMenuRun;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Vpn_Fragments.ConnectedDialog;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import replacement.ReplacementServer;

/**
 * The change-server screen from the home menu, on the server list the start-up fetched from the replacement
 * server (free: US New York and Los Angeles, DE, GB, NL, FR; premium: US Dallas and Miami, JP, SG, CA).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeServerJobTest {

    /**
     * Built again in setUp for each test. The tests click its protocol, connect and menu buttons.
     */
    private Home_Menu_Navigation_Screen home;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so every test shares the same server.
        ReplacementServer.start(); // before AdConfig loads
    }

    @Before
    public void setUp() throws Exception {
        // The flag is static, so it is reset before and after each test; otherwise one test's
        // connected state would carry into the next.
        Home_Screen.isVpnEnabled = false;
        // The list is fetched before the home screen is built, so the screen starts with it.
        HomeMenuRun.fetchServerList();
        home = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        pass(0);
    }

    @After
    public void disconnectEngines() {
        // Stops any engine a test started, so that no connection carries into the next test.
        HomeMenuRun.disconnectEngines();
        Home_Screen.isVpnEnabled = false;
    }

    @Test
    public void freeServer_cityOrCountryIsSavedAndTheHomeScreenReconnectsByTheTab() {
        // A premium status of "0" makes the screen show only the free list, with the tabs hidden.
        HomeMenuRun.data().edit().putString("premium_status_Value", "0").apply();
        // The protocol is chosen before the list opens, and the reconnect uses that protocol's
        // port.
        home.findViewById(R.id.home_protocol_tcp).performClick();
        Change_Server_Screen screen = openChangeServer();
        assertEquals(View.GONE, screen.findViewById(R.id.sliding_tabs).getVisibility()); // the free list alone

        View unitedStates = country(screen.findViewById(R.id.recyclerView), "United States");
        // Picking a city saves that city's server and closes the screen.
        city(unitedStates, "New York").findViewById(R.id.child_radioBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("127.0.0.11", ServerCache.getBestServer().getServer_ip());
        assertOpenVpnTo("127.0.0.11", "443"); // the TCP tab's port

        home.findViewById(R.id.home_protocol_udp).performClick();
        screen = openChangeServer();
        country(screen.findViewById(R.id.recyclerView), "Germany").findViewById(R.id.radioBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("127.0.0.13", ServerCache.getBestServer().getServer_ip());
        // Under UDP the port is 1194, where TCP gave 443 above.
        assertOpenVpnTo("127.0.0.13", "1194");
    }

    @Test
    public void premiumServer_unpaidChoiceClosesTheScreenAndOpensThePremiumDialog() {
        Change_Server_Screen screen = openChangeServer();
        // No payment flag is set in this test, so the click takes the unpaid path.
        country(premiumList(screen), "Japan").findViewById(R.id.radioBtn).performClick();
        pass(0);
        assertTrue(screen.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PremiumDialog && dialog.isShowing());
        // The unpaid choice is not saved, so the best premium server from start-up is still in
        // place.
        assertEquals("127.0.0.25", ServerCache.getBestPremiumServer().getServer_ip()); // the start-up's choice stays
        assertFalse(HomeMenuRun.data().getBoolean("is_payment_status", false));
    }

    @Test
    public void premiumServer_paidChoiceIsSavedAndTheHomeScreenReconnectsToIt() {
        HomeMenuRun.data().edit().putBoolean("is_payment_status", true).apply(); // paid, as a purchase leaves it
        home.findViewById(R.id.home_protocol_udp).performClick();
        Change_Server_Screen screen = openChangeServer();
        city(country(premiumList(screen), "United States"), "Dallas").findViewById(R.id.child_radioBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("127.0.0.21", ServerCache.getBestPremiumServer().getServer_ip());
        assertOpenVpnTo("127.0.0.21", "1194");

        // Now the premium server is the chosen one: the list marks it, and a country can be chosen.
        screen = openChangeServer();
        View unitedStates = country(premiumList(screen), "United States");
        assertTrue(((RadioButton) unitedStates.findViewById(R.id.radioBtn)).isChecked());
        assertTrue(((RadioButton) city(unitedStates, "Dallas").findViewById(R.id.child_radioBtn)).isChecked());
        country(premiumList(screen), "Canada").findViewById(R.id.radioBtn).performClick();
        assertEquals("127.0.0.26", ServerCache.getBestPremiumServer().getServer_ip()); // Toronto, the country's first
        assertOpenVpnTo("127.0.0.26", "1194");
    }

    @Test
    public void refresh_asksToDisconnectThenRebuildsTheListFromTheServerListService() {
        home.findViewById(R.id.home_protocol_ikev2).performClick();
        home.findViewById(R.id.home_connect_button).performClick();
        pass(0);
        // The connect click started this activity, so it is built from that intent.
        VpnProfileControlActivity control = Robolectric.buildActivity(VpnProfileControlActivity.class,
                shadowOf(HomeMenuRun.app()).getNextStartedActivity()).setup().get();
        pass(0);
        // Answers the VPN permission request that the activity started for a result with
        // RESULT_OK, which lets the connection come up.
        shadowOf(control).receiveResult(shadowOf(control).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        pass(0);
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.vpnService.getState());

        Change_Server_Screen screen = openChangeServer();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> before = list.getAdapter();
        // This toolbar button starts the refresh. While connected it first shows a dialog asking
        // to disconnect.
        screen.findViewById(R.id.toolbar_back_button2).performClick();
        Dialog asking = ShadowDialog.getLatestDialog();
        assertTrue(asking instanceof ConnectedDialog);
        // Confirming the dialog disconnects and shows the progress dialog before the list is
        // rebuilt.
        asking.findViewById(R.id.connected_dialog_positive).performClick();
        pass(0);
        assertEquals(VpnStateService.State.DISCONNECTED, VpnProfileControlActivity.vpnService.getState());
        assertTrue(Change_Server_Screen.progressDialog.isShowing());

        // The refresh is a start of the latency service with Scenario 2.
        Intent refresh = nextService(Latency_Calculation_Service.class);
        assertEquals(2, refresh.getIntExtra("Scenario", 0));
        // The service runs only when driven here, with create and then one start command.
        drive(Latency_Calculation_Service.class, refresh);
        // The progress dialog closing marks the end of the rebuild.
        HomeMenuRun.waitFor("the refreshed list", () -> !Change_Server_Screen.progressDialog.isShowing());
        // The list gets a new adapter object rather than the old one refreshed.
        assertNotSame(before, list.getAdapter());
        assertEquals(5, list.getAdapter().getItemCount()); // US, DE, GB, NL, FR
    }

    private static void pass(long millis) {
        // Runs the main-looper tasks that fall due within the given time. A value of 0 runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void drive(Class<? extends Service> cls, Intent intent) {
        // startCommand(0, 1) means no flags and start id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private Change_Server_Screen openChangeServer() {
        // Cleared so that next() finds the change-server screen and not an earlier start.
        shadowOf(HomeMenuRun.app()).clearNextStartedActivities();
        home.findViewById(R.id.menu_change_server).performClick();
        return HomeMenuRun.next(Change_Server_Screen.class).get();
    }

    /** The premium tab's list, once its tab is chosen. */
    private static RecyclerView premiumList(Change_Server_Screen screen) {
        TabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Index 1 is the premium tab. pass(0) lets the tab change run before the fragments are
        // searched.
        tabs.getTabAt(1).select();
        pass(0);
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Premiun_servers_fragment) {
                return ((Premiun_servers_fragment) fragment).recyclerView;
            }
        }
        throw new AssertionError("no premium tab");
    }

    /** The row of a country ("Name (cities)"). */
    private static View country(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling lays out the row at i, so findViewHolderForAdapterPosition has a holder
            // even for rows that were off screen.
            list.scrollToPosition(i);
            pass(0);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows read "Name (…)", so a name matches only when it is the row's whole country
            // name.
            if (((TextView) row.findViewById(R.id.countryName)).getText().toString().startsWith(name + " (")) {
                return row;
            }
        }
        throw new AssertionError("no country " + name);
    }

    /** Expands a country row, as its toggle does, and returns the row of one of its cities ("City_n"). */
    private static View city(View countryRow, String name) {
        RecyclerView cities = countryRow.findViewById(R.id.cities_list_recyclerView);
        // The toggle is clicked only while the list is hidden, because a second click would fold
        // an open row. The 500 ms give the expand time to run.
        if (cities.getVisibility() != View.VISIBLE) {
            countryRow.findViewById(R.id.toggleIcon).performClick();
            pass(500);
        }
        // Only child views that are laid out are searched, so the city has to be among them.
        for (int i = 0; i < cities.getChildCount(); i++) {
            View row = cities.getChildAt(i);
            if (((TextView) row.findViewById(R.id.child_countryName)).getText().toString().startsWith(name + "_")) {
                return row;
            }
        }
        // fail throws, so the null return is never reached.
        fail("no city " + name);
        return null;
    }

    private Intent nextService(Class<?> expected) {
        // Skips other started services, and OpenVPNService starts that have no server address,
        // until the wanted intent is found.
        Intent intent;
        do { // binding a service is also listed as starting it
            intent = shadowOf(HomeMenuRun.app()).getNextStartedService();
            assertNotNull("no service started, expected " + expected.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(expected.getName())
                || (expected == OpenVPNService.class && !intent.hasExtra(OpenVPNService.EXTRA_SERVER_ADDRESS)));
        return intent;
    }

    /** The home screen's (re)connect: the OpenVPN engine started to the server and port, and up. */
    private void assertOpenVpnTo(String server, String port) {
        // The reconnect is given one second before its start intent is read.
        pass(1000);
        Intent start = nextService(OpenVPNService.class);
        assertEquals(server, start.getStringExtra(OpenVPNService.EXTRA_SERVER_ADDRESS));
        assertEquals(port, start.getStringExtra(OpenVPNService.EXTRA_SERVER_PORT));
        drive(OpenVPNService.class, start);
        pass(0);
        assertEquals(VpnStatus.ConnectionStatus.CONNECTED, VpnStatus.getStatus());
        assertEquals(server, OpenVPNService.getGateway());
        // Cleared so that the next call reads only later starts.
        shadowOf(HomeMenuRun.app()).clearStartedServices();
    }
}
