/*
 * Connects and disconnects from the home menu with IKEv2 and with each OpenVPN protocol, then
 * checks the connected and disconnected screens. setUp caches a best free server and the IPsec
 * settings, then opens the home menu. Each test clicks a protocol and the connect button, drives
 * the VPN service that was started, and follows the screen that opens. ShadowTrafficStats supplies
 * the byte counts behind the speed figures. The engines are static, so the @After method
 * disconnects them.
 */
package com.velvotor.matrixvpn.Vpn_Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvotor.matrixvpn.Ads_Module.MyAdActivity;
import com.velvotor.matrixvpn.HomeMenuRun;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.Proxy_Apps_Feature.ProxyAppsPrefs;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.matrixvpn.VPN_Connection_Activity;
import com.velvotor.matrixvpn.VPN_Disconnection_Activity;
import com.velvotor.matrixvpn.VPN_Time_Service;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import replacement.ReplacementServer;

/** Connect and disconnect from the home screen, with the connected and disconnected screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that the home menu can be destroyed and replaced when the
     * connected screen's back button opens a new one.
     */
    private ActivityController<Home_Menu_Navigation_Screen> homeMenu;
    private Home_Menu_Navigation_Screen home;

    @BeforeClass
    public static void startServer() throws Exception {
        // The disconnected screen's speed test also downloads from this server.
        ReplacementServer.start(); // before AdConfig loads
    }

    @Before
    public void setUp() {
        // The best free server, cached as the server-list service caches it.
        Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        Response_Pojo best = new Response_Pojo();
        best.setCountry("Germany");
        best.setCity("Frankfurt");
        best.setServer_ip("127.0.0.13");
        // One UDP and one TCP port, which the OpenVPN test expects to see used.
        best.ovpnUdpPorts = new ArrayList<>(Arrays.asList("1194"));
        best.ovpnTcpPorts = new ArrayList<>(Arrays.asList("443"));
        // Saved under the key ServerCache uses for the best free server.
        ServerCache.saveObject(ServerCache.bestServerKey, best);
        // The IPsec values that a start-up run stores in "DATA".
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("username_ipsec", "replacement-user").putString("password_ipsec", "replacement-pass")
                .putString("ipsec_server", "127.0.0.11").putString("strong_swan_alias", "ca-alias").apply();
        openHomeMenu(new Intent(app, Home_Menu_Navigation_Screen.class));
        shadowOf(app).clearStartedServices(); // the home screen's bindings
    }

    @After
    public void disconnectEngines() {
        // VPN state is kept in static engine fields, so each test must leave both engines
        // disconnected.
        HomeMenuRun.disconnectEngines();
    }

    private void openHomeMenu(Intent intent) {
        homeMenu = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class, intent).setup();
        home = homeMenu.get();
        pass(0);
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void drive(Class<? extends Service> cls, Intent intent) {
        // create() and then startCommand with flags 0 and startId 1, so the service's
        // onStartCommand handles the intent.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private Intent nextService(Class<?> expected) {
        Intent intent;
        do { // binding a service is also listed as starting it
            intent = shadowOf(app).getNextStartedService();
            // The assertion fails once the started services run out before the expected class
            // appears.
            assertNotNull("no service started, expected " + expected.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    /** The next screen the app opened, past a full-screen ad if one comes first. */
    private <T extends Activity> T next(Class<T> expected) {
        T activity = HomeMenuRun.next(expected).get();
        // Robolectric never tells a window it is shown; a Chronometer runs only in a shown window.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        pass(0);
        return activity;
    }

    private void choose(int protocolButton) {
        home.findViewById(protocolButton).performClick();
    }

    private void clickConnect() {
        home.findViewById(R.id.home_connect_button).performClick();
        pass(0);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the app opened next, named by its own intent or by the full-screen ad shown first. */
    private void assertOpened(Class<? extends Activity> expected) {
        // If a full-screen ad came first, the real destination is in the ad's
        // "DestinationActivity" extra.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        String screen = intent.getComponent().getClassName();
        assertEquals(expected.getName(), screen.equals(MyAdActivity.class.getName())
                ? intent.getStringExtra("DestinationActivity") : screen);
    }

    /** The connected screen: the server's country and flag, the running timer and the traffic figures. */
    private void assertConnectedScreen() {
        // Baseline totals; the speeds shown are differences from these.
        ShadowTrafficStats.setTotalRxBytes(1_500_000_000); // since boot
        ShadowTrafficStats.setTotalTxBytes(700_000_000);
        VPN_Connection_Activity connected = next(VPN_Connection_Activity.class);
        // Drives the timer service that the connected screen started.
        drive(VPN_Time_Service.class, nextService(VPN_Time_Service.class));
        assertEquals("Germany", text(connected, R.id.connection_county_name));
        // The flag must come from the flag_de drawable resource.
        assertEquals(R.drawable.flag_de, shadowOf(((ImageView) connected.findViewById(R.id.image_connected)).getDrawable()).getCreatedFromResId());

        // After 1 s the received total is up by 3 × 1024 bytes, shown as "3 KBs", and the sent
        // total by 2 × 1024 × 1024, shown as "2 MBs".
        ShadowTrafficStats.setTotalRxBytes(1_500_000_000 + 3 * 1024);
        ShadowTrafficStats.setTotalTxBytes(700_000_000 + 2 * 1024 * 1024);
        pass(1000);
        assertEquals("3 KBs", text(connected, R.id.connection_download_speed_KB));
        assertEquals("2 MBs", text(connected, R.id.connection_upload_speed_KB));
        // Another 1.5 s, 2.5 s in all, shows as "02s".
        pass(1500);
        assertEquals("00h:00m:02s", text(connected, R.id.Duration));

        // Back: a new home menu replaces the task (and a full-screen ad may show on the way).
        connected.findViewById(R.id.toolbar_back_button).performClick();
        Intent back = null;
        // Drains every started activity and keeps the last home menu among them.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (new ComponentName(app, Home_Menu_Navigation_Screen.class).equals(started.getComponent())) {
                back = started;
            }
        }
        assertNotNull(back);
        // The old home menu is destroyed before a new one opens with the back intent.
        homeMenu.pause().stop().destroy();
        openHomeMenu(back);
        // The VPN is still connected, so the button offers to disconnect.
        assertEquals(app.getString(R.string.home_disconnect), text(home, R.id.home_connect_button));
    }

    /** The disconnected screen: the session's duration and country, and the speed test's results. */
    private void assertDisconnectedScreen() throws InterruptedException {
        VPN_Disconnection_Activity report = next(VPN_Disconnection_Activity.class);
        assertEquals("Germany", text(report, R.id.disconnected_county_name));
        // A short session; only the seconds vary.
        assertTrue(text(report, R.id.Duration).matches("00h:00m:\\d\\ds"));
        // Waits up to 200 × 50 ms = 10 s of real time for the upload result to replace "--".
        for (int i = 0; i < 200 && text(report, R.id.disconnected_upload_speed).equals("--"); i++) {
            Thread.sleep(50); // the download and upload run on the tester's thread
            pass(0);
        }
        // Both speeds are shown with two decimals.
        assertTrue(text(report, R.id.disconnected_download_speed).matches("\\d+\\.\\d\\d.*"));
        assertTrue(text(report, R.id.disconnected_upload_speed).matches("\\d+\\.\\d\\d.*"));
    }

    @Test
    public void ikev2ConnectsThroughTheProfileActivityAndDisconnects() throws Exception {
        choose(R.id.home_protocol_ikev2);
        clickConnect();
        VpnProfileControlActivity control = next(VpnProfileControlActivity.class);
        // The profile activity starts a request for a result; the test answers it with RESULT_OK,
        // as a user granting it would.
        Intent permission = shadowOf(control).getNextStartedActivityForResult().intent;
        shadowOf(control).receiveResult(permission, Activity.RESULT_OK, null);
        pass(0);
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.vpnService.getState());
        assertEquals("127.0.0.13", VpnStateService.getGateway());
        assertConnectedScreen();

        // On a connected VPN the same button disconnects, and it does so by starting
        // CharonVpnService.
        clickConnect();
        drive(CharonVpnService.class, nextService(CharonVpnService.class));
        pass(0);
        assertEquals(VpnStateService.State.DISCONNECTED, VpnProfileControlActivity.vpnService.getState());
        assertDisconnectedScreen();
    }

    /** Closed by the system, not by its back button, the connected screen stops its traffic figures and its idle exit. */
    @Test
    public void connectedScreenClosedByTheSystemStopsItsTimers() {
        // While the first screen pauses, another app's activity is on top.
        ActivityManager.RunningTaskInfo browser = new ActivityManager.RunningTaskInfo();
        browser.topActivity = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(browser));
        ShadowTrafficStats.setTotalRxBytes(1_500_000_000);
        VPN_Connection_Activity left = Robolectric.buildActivity(VPN_Connection_Activity.class).setup().pause().get();
        // With an empty task list, the second screen is taken through pause, stop and destroy.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(new ArrayList<>());
        VPN_Connection_Activity finished = Robolectric.buildActivity(VPN_Connection_Activity.class).setup().pause().stop().destroy().get();
        assertTrue(left.isFinishing());

        // A 3 KB rise over 1 s would change an updating screen's figure, so "0 bytes" on both
        // shows that their updates stopped.
        ShadowTrafficStats.setTotalRxBytes(1_500_000_000 + 3 * 1024);
        pass(1000);
        assertEquals("0 bytes", text(left, R.id.connection_download_speed_KB));
        assertEquals("0 bytes", text(finished, R.id.connection_download_speed_KB));
        // Two hours of looper time pass, and the destroyed screen does not finish itself.
        pass(2 * 60 * 60 * 1000);
        assertFalse(finished.isFinishing()); // the idle exit never ran on it
    }

    @Test
    public void openVpnConnectsEachProtocolWithItsPortAndTheTickedApps() {
        // What the proxy-apps screen stores when "all apps" is unticked and two apps are ticked.
        ProxyAppsPrefs.setBooleanPref("PREF_ENABLED_ALL", false, app);
        // Comma-separated package names, matching the allowed-app set checked below.
        ProxyAppsPrefs.setStringPref("TICKED_APP_PACKAGES", "org.example.browser,org.example.chat", app);
        int[] protocols = {R.id.home_protocol_udp, R.id.home_protocol_tcp, R.id.home_protocol_auto};
        // The expected port for each protocol: UDP uses 1194, TCP uses 443, and auto uses the UDP
        // port.
        String[] ports = {"1194", "443", "1194"};
        for (int i = 0; i < protocols.length; i++) {
            choose(protocols[i]);
            clickConnect();
            // Each connect starts OpenVPNService, which the test drives so that the connection is
            // made.
            drive(OpenVPNService.class, nextService(OpenVPNService.class));
            pass(0);
            assertEquals(VpnStatus.ConnectionStatus.CONNECTED, VpnStatus.getStatus());
            assertEquals("127.0.0.13", OpenVPNService.getGateway());
            assertEquals(ports[i], OpenVPNService.getServerPort());
            assertEquals(new HashSet<>(Arrays.asList("org.example.browser", "org.example.chat")),
                    new HashSet<>(OpenVPNService.getAllowedApps()));
            assertOpened(VPN_Connection_Activity.class);

            // Disconnecting needs no service to be driven: the status is DISCONNECTED right after
            // the click.
            clickConnect();
            assertEquals(VpnStatus.ConnectionStatus.DISCONNECTED, VpnStatus.getStatus());
            assertOpened(VPN_Disconnection_Activity.class);
        }
    }
}
