package com.velvotor.matrixvpn.Home_Menu_Navigation_Feature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.matrixvpn.Terms_Conditions_Feature.Terms_Conditions_Screen;
import com.velvotor.servers.ServerCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Issue9ScratchTest {
    @Test
    public void scratch() throws Exception {
        replacement.ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("is_payment_status", true).apply();
        Response_Pojo best = new Response_Pojo();
        best.setCountry("Germany"); best.setServer_ip("127.0.0.13");
        best.ovpnUdpPorts = new ArrayList<>(Arrays.asList("1194"));
        best.ovpnTcpPorts = new ArrayList<>(Arrays.asList("443"));
        ServerCache.saveObject(ServerCache.bestServerKey, best);

        Terms_Conditions_Screen terms = Robolectric.buildActivity(Terms_Conditions_Screen.class).setup().get();
        terms.findViewById(R.id.terms_accept).performClick();
        System.out.println("SCRATCH terms -> " + shadowOf(app).getNextStartedActivity() + " isLogin=" + app.getSharedPreferences("DATA", 0).getBoolean("isLogin", false));

        Home_Menu_Navigation_Screen home = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        int[] ids = {R.id.menu_change_server, R.id.menu_location, R.id.menu_proxy_apps, R.id.menu_settings};
        for (int id : ids) {
            home.findViewById(id).performClick();
            System.out.println("SCRATCH menu -> " + shadowOf(app).getNextStartedActivity());
        }
        home.findViewById(R.id.menu_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH premium dialog -> " + org.robolectric.shadows.ShadowDialog.getLatestDialog());

        Intent choice = new Intent("custom-message");
        choice.putExtra("ValueId", "Germany");
        choice.putExtra("protocol_value", "udp");
        LocalBroadcastManager.getInstance(app).sendBroadcast(choice);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do { started = shadowOf(app).getNextStartedService(); System.out.println("SCRATCH svc " + started); }
        while (started != null && !(started.hasExtra(de.blinkt.openvpn.core.OpenVPNService.EXTRA_SERVER_ADDRESS)));
        System.out.println("SCRATCH broadcast -> " + started + " " + started.getExtras());
        Robolectric.buildService(de.blinkt.openvpn.core.OpenVPNService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH engine " + de.blinkt.openvpn.core.VpnStatus.getStatus() + " " + de.blinkt.openvpn.core.OpenVPNService.getGateway() + ":" + de.blinkt.openvpn.core.OpenVPNService.getServerPort());
        System.out.println("SCRATCH after connect -> " + shadowOf(app).getNextStartedActivity());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("custom-message_show_dialog"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH show dialog -> " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
