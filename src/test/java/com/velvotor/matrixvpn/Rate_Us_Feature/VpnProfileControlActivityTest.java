/*
 * Tests VpnProfileControlActivity's START_PROFILE and DISCONNECT actions. startProfile stores the
 * IPsec settings in "DATA" and launches the activity with a gateway extra. It then lets the
 * VpnStateService binding complete and answers the VPN permission request with the given result.
 * The tests read the static vpnService the activity sets to check state, gateway and profile
 * fields. @After sends the disconnect action to CharonVpnService after every test, so no
 * connection carries into the next.
 */
package com.velvotor.matrixvpn.Rate_Us_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.data.VpnProfile;
import org.matrixvpn.strongswan.data.VpnType;
import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** START_PROFILE: the IKEv2 profile built from the intent's gateway and "DATA", connected once the VPN permission is given. */
@RunWith(RobolectricTestRunner.class)
public class VpnProfileControlActivityTest {

    @After
    public void disconnectEngine() {
        Robolectric.buildService(CharonVpnService.class, new Intent(CharonVpnService.DISCONNECT_ACTION)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity as the home screen does and answers the VPN permission request. */
    private VpnProfileControlActivity startProfile(int permissionResult, String gateway) {
        Context app = RuntimeEnvironment.getApplication();
        // apply() is enough here: the new values are visible in memory at once to the activity in
        // the same process.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("username_ipsec", "replacement-user").putString("password_ipsec", "replacement-pass")
                .putString("ipsec_server", "127.0.0.11").putString("strong_swan_alias", "local:ca-1").apply();
        Intent intent = new Intent(app, VpnProfileControlActivity.class)
                .setAction("org.matrixvpn.strongswan.action.START_PROFILE")
                .putExtra("Best_server_Strong_Swan", gateway);
        VpnProfileControlActivity activity = Robolectric.buildActivity(VpnProfileControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the VpnStateService binding
        // The permission request was started for a result; its intent is taken so that the same
        // request can be answered.
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the given result to the activity as the system would;
        // RESULT_CANCELED plays the user's refusal.
        shadowOf(activity).receiveResult(permission, permissionResult, null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startProfileConnectsTheGatewayWithTheIpsecSettings() {
        VpnProfileControlActivity activity = startProfile(Activity.RESULT_OK, "127.0.0.13");

        // The activity finishes itself once the request has been answered.
        assertTrue(activity.isFinishing());
        VpnStateService engine = VpnProfileControlActivity.vpnService;
        assertEquals(VpnStateService.State.CONNECTED, engine.getState());
        // The gateway is the one from the intent's extra, not the ipsec_server value.
        assertEquals("127.0.0.13", VpnStateService.getGateway());
        VpnProfile profile = engine.getProfile();
        assertEquals(VpnType.IKEV2_EAP, profile.getVpnType());
        assertEquals("replacement-user", profile.getUsername());
        assertEquals("replacement-pass", profile.getPassword());
        // certificateAlias and remoteId are read by reflection: the alias comes from
        // strong_swan_alias, and remoteId from ipsec_server.
        assertEquals("local:ca-1", ReflectionHelpers.getField(profile, "certificateAlias"));
        assertEquals("127.0.0.11", ReflectionHelpers.getField(profile, "remoteId"));
    }

    @Test
    public void deniedPermissionConnectsNothing() {
        VpnProfileControlActivity activity = startProfile(Activity.RESULT_CANCELED, "127.0.0.13");

        assertTrue(activity.isFinishing());
        // vpnService is already set because the binding completed before the answer, but with the
        // refusal nothing connects.
        assertEquals(VpnStateService.State.DISCONNECTED, VpnProfileControlActivity.vpnService.getState());
    }

    /** While connected, a new start connects the new gateway and the disconnect action disconnects; each closes the activity. */
    @Test
    public void whileConnectedStartReplacesTheGatewayAndDisconnectEndsIt() {
        startProfile(Activity.RESULT_OK, "127.0.0.13");
        // A second start while the first connection is up; its gateway must replace the first.
        VpnProfileControlActivity again = startProfile(Activity.RESULT_OK, "127.0.0.14");
        assertTrue(again.isFinishing());
        assertEquals("127.0.0.14", VpnStateService.getGateway());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnProfileControlActivity.class)
                .setAction("org.matrixvpn.strongswan.action.DISCONNECT");
        // DISCONNECT needs no permission answer; idling the looper lets the binding and the
        // disconnect run.
        VpnProfileControlActivity disconnect = Robolectric.buildActivity(VpnProfileControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(disconnect.isFinishing());
        assertEquals(VpnStateService.State.DISCONNECTED, VpnProfileControlActivity.vpnService.getState());
    }
}
