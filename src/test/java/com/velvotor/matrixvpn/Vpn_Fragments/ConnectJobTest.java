package com.velvotor.matrixvpn.Vpn_Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvotor.matrixvpn.Ads_Module.MyAdActivity;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import replacement.ReplacementServer;

/** Connect and disconnect from the home screen, with the connected and disconnected screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Home_Menu_Navigation_Screen home;

    @BeforeClass
    public static void startServer() throws Exception {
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
        best.ovpnUdpPorts = new ArrayList<>(Arrays.asList("1194"));
        best.ovpnTcpPorts = new ArrayList<>(Arrays.asList("443"));
        ServerCache.saveObject(ServerCache.bestServerKey, best);
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("username_ipsec", "replacement-user").putString("password_ipsec", "replacement-pass")
                .putString("ipsec_server", "127.0.0.11").putString("strong_swan_alias", "ca-alias").apply();
        home = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        pass(0);
        shadowOf(app).clearStartedServices(); // the home screen's bindings
    }

    @After
    public void disconnectEngines() {
        drive(CharonVpnService.class, new Intent(CharonVpnService.DISCONNECT_ACTION));
        OpenVPNService openVpn = Robolectric.buildService(OpenVPNService.class).create().get();
        if (openVpn.getManagement() != null) {
            openVpn.getManagement().stopVPN(false);
        }
        pass(0);
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void drive(Class<? extends Service> cls, Intent intent) {
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private Intent nextService(Class<?> expected) {
        Intent intent;
        do { // binding a service is also listed as starting it
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no service started, expected " + expected.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    /** The next screen the app opened, past a full-screen ad if one comes first. */
    private <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        if (intent.getComponent().getClassName().equals(MyAdActivity.class.getName())) {
            Activity ad = Robolectric.buildActivity(MyAdActivity.class, intent).setup().get();
            pass(Latency_Calculation_Service.skipSeconds * 1000L + 1000);
            View skip = ad.findViewById(R.id.ad_skip_bt);
            (skip.getVisibility() == View.VISIBLE ? skip : ad.findViewById(R.id.ad_skip_bt_timer)).performClick();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        // What the window manager does for a window it shows (the screen's Chronometer runs only then).
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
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

    /** The connected screen: the server's country and flag, the running timer and the traffic figures. */
    private void assertConnectedScreen() {
        VPN_Connection_Activity connected = next(VPN_Connection_Activity.class);
        drive(VPN_Time_Service.class, nextService(VPN_Time_Service.class));
        assertEquals("Germany", text(connected, R.id.connection_county_name));
        assertEquals(R.drawable.flag_de, shadowOf(((ImageView) connected.findViewById(R.id.image_connected)).getDrawable()).getCreatedFromResId());
        pass(2000);
        assertEquals("00h:00m:02s", text(connected, R.id.Duration));
        System.out.println("traffic " + text(connected, R.id.connection_download_speed_KB) + " / " + text(connected, R.id.connection_upload_speed_KB));
        connected.findViewById(R.id.toolbar_back_button).performClick();
        pass(0);
        shadowOf(app).clearNextStartedActivities();
    }

    private void assertDisconnectedScreen() throws Exception {
        VPN_Disconnection_Activity report = next(VPN_Disconnection_Activity.class);
        assertEquals("Germany", text(report, R.id.disconnected_county_name));
        System.out.println("duration " + text(report, R.id.Duration));
        String before = text(report, R.id.disconnected_download_speed);
        for (int i = 0; i < 100 && text(report, R.id.disconnected_download_speed).equals(before); i++) {
            Thread.sleep(50);
            pass(0);
        }
        System.out.println("speed " + text(report, R.id.disconnected_download_speed) + " / " + text(report, R.id.disconnected_upload_speed));
    }

    @Test
    public void ikev2ConnectsThroughTheProfileActivityAndDisconnects() throws Exception {
        choose(R.id.home_protocol_ikev2);
        clickConnect();
        VpnProfileControlActivity control = Robolectric.buildActivity(VpnProfileControlActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        pass(0);
        Intent permission = shadowOf(control).getNextStartedActivityForResult().intent;
        shadowOf(control).receiveResult(permission, Activity.RESULT_OK, null);
        pass(0);
        assertTrue(control.isFinishing());
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.vpnService.getState());
        assertEquals("127.0.0.13", VpnStateService.getGateway());
        assertConnectedScreen();

        clickConnect();
        drive(CharonVpnService.class, nextService(CharonVpnService.class));
        pass(0);
        assertEquals(VpnStateService.State.DISCONNECTED, VpnProfileControlActivity.vpnService.getState());
        assertDisconnectedScreen();
    }

    @Test
    public void openVpnConnectsEachProtocolToTheBestServerAndDisconnects() throws Exception {
        int[] buttons = {R.id.home_protocol_udp, R.id.home_protocol_tcp, R.id.home_protocol_auto};
        String[] ports = {"1194", "443", "1194"};
        for (int i = 0; i < buttons.length; i++) {
            choose(buttons[i]);
            clickConnect();
            drive(OpenVPNService.class, nextService(OpenVPNService.class));
            pass(0);
            assertEquals(VpnStatus.ConnectionStatus.CONNECTED, VpnStatus.getStatus());
            assertEquals("127.0.0.13", OpenVPNService.getGateway());
            assertEquals(ports[i], OpenVPNService.getServerPort());
            if (i == 0) {
                assertConnectedScreen();
            }
            clickConnect();
            pass(0);
            assertEquals(VpnStatus.ConnectionStatus.DISCONNECTED, VpnStatus.getStatus());
            if (i == 0) {
                assertDisconnectedScreen();
            }
            shadowOf(app).clearNextStartedActivities();
        }
    }
}
