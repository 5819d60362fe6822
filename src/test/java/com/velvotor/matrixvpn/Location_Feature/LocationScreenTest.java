/*
 * Tests the location screen opened from the home menu against ReplacementServer. setUp fetches the
 * server list, which stores the public IP and the best servers in "DATA". Each test then opens the
 * screen, waits for the latitude text to fill, and checks the address, the place fields, the map
 * camera and circle, the progress dialog and the native ad. The paid test first connects the IKEv2
 * state service to the best premium server. tearDown disconnects that service and resets the
 * shared statics, so the next test starts with no tunnel.
 */
package com.velvotor.matrixvpn.Location_Feature;

import static com.velvotor.matrixvpn.HomeMenuRun.data;
import static com.velvotor.matrixvpn.HomeMenuRun.fetchServerList;
import static com.velvotor.matrixvpn.HomeMenuRun.openFromHomeMenu;
import static com.velvotor.matrixvpn.HomeMenuRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.servers.ServerCache;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.data.VpnProfile;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import replacement.ReplacementServer;

// The location job: the stored public IP (127.0.0.1, Berlin in stubs/data/locations.tsv) or, when
// connected, the best or premium server's address, looked up through the replacement's ip-api.
@RunWith(RobolectricTestRunner.class)
public class LocationScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start(); // before AdConfig and LocationApi load: their URLs are fixed then
    }

    @Before
    public void setUp() throws Exception {
        // failing holds the URLs the server answers with an error. It is static and shared, so it
        // is emptied before each test.
        ReplacementServer.failing.clear();
        ReplacementServer.overrides.clear(); // the data file's server choice: best premium Singapore
        // As in a new process: no premium choice and no tunnel (earlier test classes share these statics).
        Home_Screen.isVpnEnabled = false;
        VpnProfileControlActivity.vpnService = null;
        // Must follow the reset above: the screen later reads the IP and the best servers this
        // call stores.
        fetchServerList();
    }

    @After
    public void tearDown() {
        // Cleared again afterwards, so an assertion that fails mid-test cannot leave the error URL
        // set for any later test that uses the same server.
        ReplacementServer.failing.clear();
        Home_Screen.isVpnEnabled = false;
        // Set only by connectIkev2 in this class. The service is disconnected and awaited before
        // the static is dropped, so no connected state carries into the next test.
        if (VpnProfileControlActivity.vpnService != null) {
            VpnProfileControlActivity.vpnService.disconnect();
            waitFor("disconnect", () -> VpnProfileControlActivity.vpnService.getState() == VpnStateService.State.DISCONNECTED);
            VpnProfileControlActivity.vpnService = null;
        }
    }

    @Test
    public void unpaidUserSeesTheStoredIpOnTheMapWithAnAd_refreshLooksUpAgain_backLeavesNoIdleCallback() {
        // No payment flag is stored here, so the path may pass through the full-screen ad before
        // the screen is built.
        ActivityController<Location_Screen> controller = openFromHomeMenu(R.id.menu_location, Location_Screen.class);
        Location_Screen screen = controller.get();
        // The look-up answers asynchronously. The latitude field is empty until it arrives, so
        // non-empty text marks the answer as delivered.
        waitFor("the look-up", () -> text(screen, R.id.lat_value).length() > 0);

        assertEquals("127.0.0.1", text(screen, R.id.my_local_ip));
        assertEquals("52.52", text(screen, R.id.lat_value));
        assertEquals("13.405", text(screen, R.id.long_value));
        // The place fields carry a leading space, so the expected strings include it.
        assertEquals(" Berlin", text(screen, R.id.current_city));
        assertEquals(" Berlin", text(screen, R.id.current_region));
        assertEquals(" Germany", text(screen, R.id.current_country));
        assertEquals(" 10117", text(screen, R.id.current_postal));
        GoogleMap map = screen.googleMap;
        assertPoint(52.52, 13.405, map.getCameraTarget());
        // Zero tolerance: the camera must use exactly zoom 14, and the circle below must have a
        // 200-metre radius.
        assertEquals(14f, map.getCameraZoom(), 0f);
        assertPoint(52.52, 13.405, map.getCircles().get(0).getCenter());
        assertEquals(200.0, map.getCircles().get(0).getRadius(), 0);
        // The progress dialog shown during the look-up must be dismissed once the answer is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertAd(screen, true);

        ((TextView) screen.findViewById(R.id.lat_value)).setText("");
        screen.findViewById(R.id.location_refresh_btn).performClick();
        waitFor("the second look-up", () -> text(screen, R.id.lat_value).length() > 0);
        assertEquals("52.52", text(screen, R.id.lat_value));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The system back leaves the screen; its two-hour idle callback must not outlive it.
        screen.onBackPressed();
        // onBackPressed does not by itself run the lifecycle here, so the controller drives pause,
        // stop and destroy before the handler is checked.
        controller.pause().stop().destroy();
        assertFalse(screen.handler.hasCallbacks(screen.idleTimeoutTask));
    }

    @Test
    public void paidConnectedUserSeesThePremiumServersAddressWithoutAd() {
        // Stored before the screen opens, so no full-screen ad comes first and the native ad card
        // must stay empty.
        data().edit().putBoolean("is_payment_status", true).commit();
        Home_Screen.isVpnEnabled = true; // the premium server is the chosen one
        // ServerCache holds the best premium server that fetchServerList loaded in setUp.
        connectIkev2(ServerCache.getBestPremiumServer().getServer_ip());

        Location_Screen screen = openFromHomeMenu(R.id.menu_location, Location_Screen.class).get();
        waitFor("the look-up", () -> text(screen, R.id.lat_value).length() > 0);

        // The address shown is the connected server's, not the public IP stored in "DATA".
        assertEquals("127.0.0.25", text(screen, R.id.my_local_ip));
        assertEquals(" Singapore", text(screen, R.id.current_city));
        assertPoint(1.3521, 103.8198, screen.googleMap.getCameraTarget());
        assertAd(screen, false);
    }

    @Test
    public void failedLookUpsDismissTheProgressDialog() {
        // An address ip-api knows nothing of: it answers {"status":"fail",...} without a location.
        data().edit().putString("ip", "127.0.0.99").commit();
        Location_Screen screen = openFromHomeMenu(R.id.menu_location, Location_Screen.class).get();
        // The dialog appears asynchronously, so the test waits for it before keeping a reference
        // to it.
        waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog failAnswer = ShadowDialog.getLatestDialog();
        waitFor("the dialog to go", () -> !failAnswer.isShowing());
        // The fail answer carries no location, so the latitude field stays empty.
        assertEquals("", text(screen, R.id.lat_value));

        // An error answer (HTTP 503 with a text body).
        ReplacementServer.failing.add(LocationApi.baseUrl);
        screen.findViewById(R.id.location_refresh_btn).performClick();
        Dialog errorAnswer = ShadowDialog.getLatestDialog();
        // The refresh shows a new dialog at once, so it must be a different object from the first
        // one and already showing.
        assertTrue(errorAnswer != failAnswer && errorAnswer.isShowing());
        waitFor("the dialog to go", () -> !errorAnswer.isShowing());
        // Besides dismissing the dialog, the error path shows this toast.
        assertEquals("Unable to fetch location due to slow network problem .....", ShadowToast.getTextOfLatestToast());
    }

    // Connects the IKEv2 engine stand-in to the server and hands it to the app as its binding does.
    private static void connectIkev2(String gateway) {
        // setupService creates the service. connect receives only a Bundle with the profile's UUID
        // under "_uuid".
        VpnStateService service = Robolectric.setupService(VpnStateService.class);
        VpnProfile profile = new VpnProfile();
        profile.setGateway(gateway);
        profile.setUUID(UUID.randomUUID());
        android.os.Bundle args = new android.os.Bundle();
        args.putString("_uuid", profile.getUUID().toString());
        service.connect(args, true);
        // The state changes are delivered on the main looper, which waitFor idles until the state
        // is CONNECTED.
        waitFor("the tunnel", () -> service.getState() == VpnStateService.State.CONNECTED);
        VpnProfileControlActivity.vpnService = service;
    }

    private static String text(Location_Screen screen, int id) {
        // The view must be a TextView; its current text is returned as a String for the asserts.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertPoint(double latitude, double longitude, LatLng point) {
        // Zero delta: each coordinate must equal the expected value exactly.
        assertEquals(latitude, point.latitude, 0);
        assertEquals(longitude, point.longitude, 0);
    }

    private static void assertAd(Location_Screen screen, boolean shown) {
        ViewGroup card = screen.findViewById(R.id.native_ad_cardview);
        // An ad counts as shown only when the card is visible and holds at least one child, so a
        // visible but empty card counts as not shown.
        assertEquals(shown, card.getVisibility() == View.VISIBLE && card.getChildCount() > 0);
    }
}
