/*
 * Runs Latency_Calculation_Service under Robolectric against a local ReplacementServer and checks
 * what it produces: the free and premium lists it broadcasts locally, the best servers it picks,
 * what it writes to the "DATA" preferences and what ServerCache holds. Each test can change the
 * server's answer through the static overrides, failing and damagedMac fields, and setUp and
 * tearDown reset them. run registers a receiver for both list actions, builds the service and
 * starts it through the given lambda. It then idles the main looper until the expected number of
 * lists arrive.
 */
package com.velvotor.matrixvpn.Splash_Feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

// The server-list job: Latency_Calculation_Service against the replacement server (stubs/data/servers.json:
// connect_status "2", connect_country "DE,SG", six free and seven premium servers on loopback addresses).
@RunWith(RobolectricTestRunner.class)
public class ServerListJobTest {

    /**
     * Robolectric's application; data() and the service share its preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once for the class, because the server has to be up before any test loads AdConfig.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start(); // before AdConfig loads: its URLs are fixed then
    }

    @Before
    public void setUp() throws Exception {
        // ReplacementServer's fields are static and outlive each test, so changes made by one test
        // to the answer, to the URLs that fail and to the MAC flag are cleared before the next.
        ReplacementServer.overrides.clear();
        ReplacementServer.failing.clear();
        ReplacementServer.damagedMac = false;
        // What Splash_Screen sets before it starts the service: its preferences and the stored key.
        Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // data() reads the same "DATA" file back in the assertions.
        data().edit().putString("Encrypted_Key", KeyEncryptor.encrypt(AdConfig.keyToEncrypt)).apply();
    }

    @After
    public void tearDown() {
        ReplacementServer.overrides.clear(); // the other tests' server list is the data file's
        ReplacementServer.failing.clear();
    }

    @Test
    public void scenario1_startUpLooksUpAppliesConfigAndCachesBestServers() throws Exception {
        Map<String, Intent> lists = run(1);
        // lastForm holds the form fields of the last request the server received, so the service
        // posted the looked-up IP and country.
        assertEquals("127.0.0.1", ReplacementServer.lastForm.get("ip"));
        assertEquals("Germany", ReplacementServer.lastForm.get("country"));
        assertEquals("replacement-user", data().getString("username_ipsec", null));
        assertFalse(data().getString("strong_swan_alias", "").isEmpty());
        assertEquals("interstitial-fullscreen-3", ServerCache.getAdsString("ADMOB_AD_FULLSCREEN_INT_03_id"));
        assertBest(lists, "127.0.0.13", "127.0.0.25"); // Frankfurt and Singapore: the only DE and SG servers
        // All six free and seven premium entries of the data file are cached, and none are
        // dropped.
        assertEquals(6, ServerCache.getCachedServers().size());
        assertEquals(7, ServerCache.getCachedPremiumServers().size());
    }

    @Test
    public void scenario2_refreshKeepsEveryServerAndItsPorts() throws Exception {
        run(1); // start-up, which stores the config the refresh reads
        // Only the default preferences are cleared; the "DATA" file written by the first run
        // stays.
        Splash_Screen.sharedPrefs.edit().clear().commit();
        Latency_Calculation_Service.premiumServers = null; // a new process keeps the preferences only
        Map<String, Intent> lists = run(2);
        ArrayList<Response_Pojo> free = lists.get("Free_Fragment_Servers").getParcelableArrayListExtra("allServers");
        ArrayList<Premium_Servers> premium = lists.get("Premium_Fragment_Servers").getParcelableArrayListExtra("allServers_premium");
        assertEquals(6, free.size());
        assertEquals(7, premium.size());
        // The first premium entry in the broadcast list is 127.0.0.21.
        assertEquals("127.0.0.21", premium.get(0).getServer_ip());
        // The port lists survive parcelling: two TCP ports on the first free server and two UDP
        // ports on the first premium one.
        assertEquals(2, free.get(0).ovpnTcpPorts.size());
        assertEquals(2, premium.get(0).ovpnUdpPorts_premium.size());
        assertBest(lists, "127.0.0.13", "127.0.0.25");
        assertEquals(6, ServerCache.getCachedServers().size());
    }

    @Test
    public void refreshWithNoPremiumServersListsTheFreeOnes() throws Exception {
        run(1);
        Latency_Calculation_Service.premiumServers = null;
        // The premiumServers field of the answer becomes an empty JSON array.
        ReplacementServer.overrides.put("premiumServers", "[]");
        // A count of 1, because with no premium servers only the free list is expected; run fails
        // if that list does not arrive.
        Map<String, Intent> lists = run(2, 1, (service, intent) -> service.onStartCommand(intent, 0, 1));
        assertEquals(6, lists.get("Free_Fragment_Servers").getParcelableArrayListExtra("allServers").size());
    }

    // Loopback servers all answer within a millisecond ("0 ms"), so latency can't tell them apart:
    // the rule is shown by a server of minimal measured latency being saved, free and premium alike.
    @Test
    public void connectStatus1_savesALowestLatencyServer() throws Exception {
        // Overrides the data file's connect_status "2".
        ReplacementServer.overrides.put("connect_status", "1");
        Map<String, Intent> lists = run(1);
        ArrayList<Response_Pojo> free = lists.get("Free_Fragment_Servers").getParcelableArrayListExtra("allServers");
        ArrayList<Premium_Servers> premium = lists.get("Premium_Fragment_Servers").getParcelableArrayListExtra("allServers_premium");
        // Each list's minimum is taken over the broadcast latencies, using ms to turn "0 ms" into
        // 0.
        int minFree = Integer.MAX_VALUE, minPremium = Integer.MAX_VALUE;
        for (Response_Pojo server : free) minFree = Math.min(minFree, ms(server.getLatency_value()));
        for (Premium_Servers server : premium) minPremium = Math.min(minPremium, ms(server.getLatency_value()));
        assertEquals(minFree, ms(ServerCache.getBestServer().getLatency_value()));
        assertEquals(minPremium, ms(ServerCache.getBestPremiumServer().getLatency_value()));
    }

    @Test
    public void connectStatus2_picksWithinConnectCountriesPerList() throws Exception {
        // Only GB and JP are allowed, so the picks must come from those countries.
        ReplacementServer.overrides.put("connect_country", "GB,JP");
        Map<String, Intent> lists = run(1);
        assertEquals("127.0.0.14", ServerCache.getBestServer().getServer_ip()); // London, not the lowest load
        Premium_Servers best = ServerCache.getBestPremiumServer();
        assertEquals("JP", best.getCountry());
        for (Premium_Servers server : lists.get("Premium_Fragment_Servers").<Premium_Servers>getParcelableArrayListExtra("allServers_premium")) {
            // Any JP premium server must have a latency no lower than the chosen one; servers
            // outside JP pass this check whatever their latency.
            assertTrue(!server.getCountry().equals("JP") || ms(server.getLatency_value()) >= ms(best.getLatency_value()));
        }
    }

    @Test
    public void otherConnectStatus_picksTheLowestLoad() throws Exception {
        for (String status : new String[] {"0", null}) { // null: the field left out
            ReplacementServer.overrides.put("connect_status", status);
            assertBest(run(1), "127.0.0.15", "127.0.0.23"); // Amsterdam (12) and Tokyo (9)
        }
    }

    @Test
    public void failedUrlFallsBackToTheNext() throws Exception {
        // failing holds the URLs and hosts the server refuses. Here the main nodes URL and one IP
        // lookup fail, so the service must use the backup nodes host and the other lookup.
        ReplacementServer.failing.add(AdConfig.nodesUrl);
        ReplacementServer.failing.add("checkip.amazonaws.com");
        assertBest(run(1), "127.0.0.13", "127.0.0.25");
        // server_url records which host the list came from.
        assertEquals("api.nodes-backup.example", data().getString("server_url", null));
        assertEquals("127.0.0.1", data().getString("ip", null)); // from ipinfo.io

        // failing is not cleared between rounds, so in the second run both nodes URLs and both
        // lookups fail, and the list must come from the third host.
        ReplacementServer.failing.add(AdConfig.nodesFallbackUrl);
        ReplacementServer.failing.add("ipinfo.io");
        assertBest(run(1), "127.0.0.13", "127.0.0.25");
        assertEquals("www.vendor-api.example/cache/", data().getString("server_url", null));
    }

    // From Android 8 work sent with enqueueWork reaches the service through the job engine's binder and
    // onHandleWork, and onStartCommand is not called.
    @Test
    public void enqueuedWorkFetchesTheLists() throws Exception {
        // Two lists are expected. The lambda binds to the service and calls onHandleWork directly,
        // instead of onStartCommand.
        assertBest(run(1, 2, (service, intent) -> {
            assertNotNull(service.onBind(intent));
            service.onHandleWork(intent);
        }), "127.0.0.13", "127.0.0.25");
    }

    @Test
    public void answerFailingItsMacIsNotApplied() throws Exception {
        // The server answers with a MAC that does not match its body.
        ReplacementServer.damagedMac = true;
        Intent intent = new Intent(app, Latency_Calculation_Service.class).putExtra("Scenario", 1);
        Robolectric.buildService(Latency_Calculation_Service.class, intent).create().startCommand(0, 1);
        // The wait ends once server_url is written; idleUntil gives up silently after 60 s, so the
        // next line checks that the answer did arrive.
        idleUntil(() -> data().contains("server_url")); // written as the answer arrives
        assertTrue(data().contains("server_url"));
        // The config in the answer was not applied: the IPsec user name and the protocol stay
        // unset.
        assertNull(data().getString("username_ipsec", null));
        assertNull(data().getString("protocol_Value", null));
    }

    /**
     * The private "DATA" preferences file that the service writes.
     */
    private SharedPreferences data() {
        return app.getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /**
     * Strips the " ms" suffix, so "12 ms" gives 12; a value in any other format throws
     * NumberFormatException.
     */
    private static int ms(String latency) {
        return Integer.parseInt(latency.replace(" ms", ""));
    }

    // The broadcast best servers, and those ServerCache saved.
    private static void assertBest(Map<String, Intent> lists, String freeIp, String premiumIp) {
        // Checks the two broadcast extras first and then the two ServerCache entries, so the
        // broadcast pick and the saved pick must match.
        assertEquals(freeIp, lists.get("Free_Fragment_Servers").<Response_Pojo>getParcelableExtra("bestServer").getServer_ip());
        assertEquals(premiumIp, lists.get("Premium_Fragment_Servers").<Premium_Servers>getParcelableExtra("bestServer_premium").getServer_ip());
        assertEquals(freeIp, ServerCache.getBestServer().getServer_ip());
        assertEquals(premiumIp, ServerCache.getBestPremiumServer().getServer_ip());
    }

    // Starts the service as Splash_Screen (scenario 1) and Change_Server_Screen's refresh (2) do; from
    // API 26 JobIntentService.onStartCommand hands no work to onHandleWork, and the job runs from
    // onStartCommand.
    private Map<String, Intent> run(int scenario) throws InterruptedException {
        // A count of 2: one free list and one premium list.
        return run(scenario, 2, (service, intent) -> service.onStartCommand(intent, 0, 1));
    }

    // Volley and the pings deliver on the main looper: idle it until `count` lists arrive.
    private Map<String, Intent> run(int scenario, int count, BiConsumer<Latency_Calculation_Service, Intent> start) throws InterruptedException {
        // Keyed by action, so a second broadcast of the same list replaces the first; the size
        // therefore counts distinct lists.
        Map<String, Intent> lists = new HashMap<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lists.put(intent.getAction(), intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // One receiver is registered for both actions.
        broadcasts.registerReceiver(receiver, new IntentFilter("Free_Fragment_Servers"));
        broadcasts.registerReceiver(receiver, new IntentFilter("Premium_Fragment_Servers"));
        Intent intent = new Intent(app, Latency_Calculation_Service.class).putExtra("Scenario", scenario);
        // create() runs onCreate only; the start lambda decides which entry point does the work.
        start.accept(Robolectric.buildService(Latency_Calculation_Service.class, intent).create().get(), intent);
        idleUntil(() -> lists.size() == count);
        // The receiver is unregistered before the count is checked, so a failed test does not
        // leave it registered for later tests.
        broadcasts.unregisterReceiver(receiver);
        // idleUntil returns silently when it times out, so this line is what reports lists that
        // never arrived.
        assertEquals("lists broadcast", count, lists.size());
        return lists;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 s of real time and stops as soon as done holds.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Runs the tasks queued on the main looper; the 20 ms sleep then gives the network
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
