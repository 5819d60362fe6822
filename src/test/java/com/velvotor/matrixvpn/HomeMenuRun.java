package com.velvotor.matrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.MyAdActivity;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.Splash_Feature.KeyEncryptor;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;

import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * What the screen tests share: the app as a user meets it after start-up (the server list fetched from
 * the replacement server, which stores the public IP, the best servers and the ad units and loads the
 * on-screen ads), and a screen opened from the home menu as a tap does. ReplacementServer.start() must
 * run first, in the test's @BeforeClass.
 */
public final class HomeMenuRun {

    private HomeMenuRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences data() {
        return app().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /** The start-up's server-list job (scenario 1), as Splash_Screen starts it; returns once both lists are out. */
    public static void fetchServerList() throws Exception {
        Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app());
        data().edit().putString("Encrypted_Key", KeyEncryptor.encrypt(AdConfig.keyToEncrypt)).apply();
        Set<String> lists = new HashSet<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lists.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.registerReceiver(receiver, new IntentFilter("Free_Fragment_Servers"));
        broadcasts.registerReceiver(receiver, new IntentFilter("Premium_Fragment_Servers"));
        Intent intent = new Intent(app(), Latency_Calculation_Service.class).putExtra("Scenario", 1);
        Robolectric.buildService(Latency_Calculation_Service.class, intent).create().startCommand(0, 1);
        waitFor("server lists", () -> lists.size() == 2);
        broadcasts.unregisterReceiver(receiver);
        shadowOf(Looper.getMainLooper()).idle(); // the ads the job asked for
    }

    /** Idles the main looper, where Volley and the ad stand-ins deliver, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the home menu and taps one of its entries; returns the screen that tap opened. */
    public static <T extends Activity> ActivityController<T> openFromHomeMenu(int entry, Class<T> screen) {
        Home_Menu_Navigation_Screen menu = Robolectric.buildActivity(Home_Menu_Navigation_Screen.class).setup().get();
        shadowOf(app()).clearNextStartedActivities();
        menu.findViewById(entry).performClick();
        return next(screen);
    }

    /**
     * Builds the activity the app started last. An unpaid user may first get the full-screen ad: it is
     * skipped once its skip delay is over.
     */
    public static <T extends Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        if (intent.getComponent().getClassName().equals(MyAdActivity.class.getName())) {
            Activity ad = Robolectric.buildActivity(MyAdActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Latency_Calculation_Service.skipSeconds + 1));
            View skip = ad.findViewById(R.id.ad_skip_bt);
            (skip.getVisibility() == View.VISIBLE ? skip : ad.findViewById(R.id.ad_skip_bt_timer)).performClick();
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull("nothing started after the ad, expected " + screen.getSimpleName(), intent);
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Both VPN engines told to disconnect, so that no test leaves a connection up for the next. */
    public static void disconnectEngines() {
        Robolectric.buildService(CharonVpnService.class, new Intent(CharonVpnService.DISCONNECT_ACTION)).create().startCommand(0, 1);
        OpenVPNService openVpn = Robolectric.buildService(OpenVPNService.class).create().get();
        if (openVpn.getManagement() != null) {
            openVpn.getManagement().stopVPN(false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
