/*
 * Connects and disconnects the VPN from the home screen through two engines: OpenVPN, whose state
 * comes from VpnStatus, and IKEv2, whose state comes from a bound VpnStateService. Both state
 * listeners lead into onVpnStateChanged. onCreate registers the receiver and both listeners and
 * binds both services; onDestroy undoes each of these. Server-list broadcasts go through
 * reconnect, which stops the running connection and then connects at once, or for IKEv2 saves the
 * choice in pendingProtocol until a state change shows the connection down. wasConnected and
 * reconnecting decide which screen each change opens.
 */
package com.velvotor.matrixvpn.Vpn_Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.Proxy_Apps_Feature.ProxyAppsPrefs;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.VPN_Connection_Activity;
import com.velvotor.matrixvpn.VPN_Disconnection_Activity;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.matrixvpn.strongswan.logic.VpnStateService;

/**
 * The home screen: protocol choice (stored as "DATA"/"tab_name"), connect and disconnect, and the
 * receiver of the server lists' choice broadcasts. IKEv2 goes through VpnProfileControlActivity;
 * UDP, TCP and auto go through OpenVPNService with the server's port and the proxy-app choice.
 */
public class Home_Screen extends Fragment {
    /** True while the premium server is the chosen one (set by the server lists and billing). */
    public static boolean isVpnEnabled;
    /**
     * Set to host in onCreate and cleared in onDestroy only if it still holds this fragment's
     * host, so a newer fragment's value is kept.
     */
    public static Activity activity;
    /**
     * Replaced on every showConnectingDialog call, so only the most recent dialog can be dismissed
     * through these fields.
     */
    public static Dialog connectingDialog;
    public static ProgressBar progressBar;

    /** Broadcast action of each server-list choice and the extra that names its protocol. */
    private static final Map<String, String> PROTOCOL_EXTRAS = new HashMap<>();

    static {
        // Maps each action to the extra that holds its protocol. The three actions ending in
        // "_premium" make reconnect pick the best premium server.
        PROTOCOL_EXTRAS.put("custom-message", "protocol_value");
        PROTOCOL_EXTRAS.put("custom-messages", "protocol_value2");
        PROTOCOL_EXTRAS.put("custom-messages_server_ovpn", "protocol_value_vpn");
        PROTOCOL_EXTRAS.put("custom-message_premium", "protocol_value_premium");
        PROTOCOL_EXTRAS.put("custom-messages_premium", "protocol_value_2");
        PROTOCOL_EXTRAS.put("custom-messages_server_ovpn_premium", "protocol_value_ovpn_premium");
    }

    /**
     * This action is kept out of the map and handled first in the receiver, because it carries no
     * protocol extra.
     */
    private static final String SHOW_DIALOG_ACTION = "custom-message_show_dialog";

    /**
     * Captured once in onCreate and used until onDestroy, including for unregistering and
     * unbinding.
     */
    Activity host;
    /**
     * The same "DATA" preferences the terms screen writes. Here they hold tab_name and
     * is_payment_status.
     */
    SharedPreferences prefs;
    TextView statusText;
    TextView serverText;
    Button connectButton;
    /**
     * Null until the binding completes and again after onServiceDisconnected. The state checks
     * then fall back to VpnProfileControlActivity.isVpnConnected().
     */
    VpnStateService vpnStateService;
    /**
     * Null while unbound; disconnect then only marks the profile as disconnected.
     */
    OpenVPNService openVpnService;
    /** Whether a connection was up at the last state change, so that only changes open a screen. */
    boolean wasConnected;
    /** Set while a server choice replaces a running connection, so its disconnect opens no report. */
    boolean reconnecting;
    /** A server choice waiting for the IKEv2 connection to go down. */
    String pendingProtocol;
    /**
     * Meaningful only while pendingProtocol is non-null.
     */
    boolean pendingPremium;

    /**
     * Held as fields so the same instances can be unregistered in onDestroy.
     */
    private final VpnStateService.VpnStateListener ikev2Listener = this::onVpnStateChanged;
    private final VpnStatus.StateListener openVpnListener = status -> onVpnStateChanged();

    private final ServiceConnection vpnStateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The instanceof check ignores any other binder type.
            if (service instanceof VpnStateService.LocalBinder) {
                vpnStateService = ((VpnStateService.LocalBinder) service).getService();
                vpnStateService.registerListener(ikev2Listener);
                // Resyncs wasConnected now that the real IKEv2 state is known, because onCreate
                // could only use the fallback.
                wasConnected = isConnected();
                updateViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnStateService = null;
        }
    };

    private final ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof OpenVPNService.LocalBinder) {
                openVpnService = ((OpenVPNService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };

    private final BroadcastReceiver serverChoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The premium dialog is skipped once the host is finishing.
            if (SHOW_DIALOG_ACTION.equals(action)) {
                if (!host.isFinishing()) {
                    new PremiumDialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
                }
                return;
            }
            // The filter holds only the map's keys besides SHOW_DIALOG_ACTION, so the lookup
            // always finds an extra name. A missing extra gives a null protocol, which connect
            // treats like auto.
            String protocol = intent.getStringExtra(PROTOCOL_EXTRAS.get(action));
            Log.d("Home_Screen", "server chosen: " + action + " " + protocol);
            // Example: "custom-messages_server_ovpn_premium" gives premium=true, and
            // "custom-messages_server_ovpn" gives false.
            reconnect(protocol, action.endsWith("_premium"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        activity = host;
        prefs = host.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Seeded from the current state, so an already running connection does not open the
        // connected screen on its first state change.
        wasConnected = isConnected();

        // One receiver covers every server-list action plus the premium-dialog action.
        IntentFilter filter = new IntentFilter(SHOW_DIALOG_ACTION);
        for (String action : PROTOCOL_EXTRAS.keySet()) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host).registerReceiver(serverChoiceReceiver, filter);

        VpnStatus.addStateListener(openVpnListener);
        host.bindService(new Intent(host, VpnStateService.class), vpnStateConnection,
                Context.BIND_AUTO_CREATE);
        Intent openVpnIntent = new Intent(host, OpenVPNService.class);
        openVpnIntent.setAction(OpenVPNService.START_SERVICE);
        host.bindService(openVpnIntent, openVpnConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_screen, container, false);
        statusText = view.findViewById(R.id.home_status);
        serverText = view.findViewById(R.id.home_server);
        connectButton = view.findViewById(R.id.home_connect_button);
        RadioGroup protocolGroup = view.findViewById(R.id.home_protocol_group);

        // Any other stored value, including empty and "auto_connected", selects auto. The button
        // is checked before the listener is set, so restoring it does not write the preference
        // again.
        String tabName = prefs.getString("tab_name", "");
        if (tabName.equals("udp_connection")) {
            protocolGroup.check(R.id.home_protocol_udp);
        } else if (tabName.equals("tcp_connection")) {
            protocolGroup.check(R.id.home_protocol_tcp);
        } else if (tabName.equals("ikev2_connected")) {
            protocolGroup.check(R.id.home_protocol_ikev2);
        } else {
            protocolGroup.check(R.id.home_protocol_auto);
        }
        protocolGroup.setOnCheckedChangeListener(this::onProtocolChosen);
        connectButton.setOnClickListener(this::onConnectClicked);
        updateViews();
        return view;
    }

    /**
     * Only stores the choice. A running connection is left alone, and the choice takes effect on
     * the next connect.
     */
    private void onProtocolChosen(RadioGroup group, int checkedId) {
        String tabName;
        if (checkedId == R.id.home_protocol_udp) {
            tabName = "udp_connection";
        } else if (checkedId == R.id.home_protocol_tcp) {
            tabName = "tcp_connection";
        } else if (checkedId == R.id.home_protocol_ikev2) {
            tabName = "ikev2_connected";
        } else {
            tabName = "auto_connected";
        }
        prefs.edit().putString("tab_name", tabName).apply();
    }

    private void onConnectClicked(View v) {
        // The button toggles: a tap while connecting also cancels.
        if (isConnected() || isConnecting()) {
            disconnect();
            return;
        }
        String tabName = prefs.getString("tab_name", "");
        String protocol;
        if (tabName.equals("udp_connection")) {
            protocol = "udp";
        } else if (tabName.equals("tcp_connection")) {
            protocol = "tcp";
        } else if (tabName.equals("ikev2_connected")) {
            protocol = "ikev2";
        } else {
            protocol = "auto";
        }
        // Premium needs all three: a paid status, isVpnEnabled, and a premium server in the cache.
        // Otherwise the best free server is used.
        boolean premium = prefs.getBoolean("is_payment_status", false) && isVpnEnabled
                && ServerCache.getBestPremiumServer() != null;
        connect(protocol, premium);
    }

    /**
     * Replaces a running connection, if any, by one to the chosen server. An IKEv2 connection has
     * to be down before VpnProfileControlActivity connects again; a new OpenVPN start replaces
     * the running one.
     */
    private void reconnect(String protocol, boolean premium) {
        // Set before disconnecting so the drop does not open the disconnected screen. It stays
        // false when nothing was running.
        reconnecting = isConnected() || isConnecting();
        // The new IKEv2 start has to wait for the old session to end, so the choice is saved and
        // onVpnStateChanged resumes it.
        if (isIkev2Active()) {
            pendingProtocol = protocol;
            pendingPremium = premium;
            disconnect();
            return;
        }
        // For OpenVPN the stop is followed by an immediate start.
        disconnect();
        connect(protocol, premium);
    }

    /**
     * Connects to the best free server or, when premium, the best premium server, over the given
     * protocol ("udp", "tcp", "ikev2" or "auto").
     */
    private void connect(String protocol, boolean premium) {
        String serverIp;
        ArrayList<String> udpPorts;
        ArrayList<String> tcpPorts;
        if (premium) {
            Premium_Servers server = ServerCache.getBestPremiumServer();
            serverIp = server != null ? server.getServer_ip() : null;
            udpPorts = server != null ? server.ovpnUdpPorts_premium : null;
            tcpPorts = server != null ? server.ovpnTcpPorts_premium : null;
        } else {
            Response_Pojo server = ServerCache.getBestServer();
            serverIp = server != null ? server.getServer_ip() : null;
            udpPorts = server != null ? server.ovpnUdpPorts : null;
            tcpPorts = server != null ? server.ovpnTcpPorts : null;
        }
        // No connection will follow, so reconnecting is cleared here or it would hide the next
        // real disconnect.
        if (serverIp == null) {
            reconnecting = false;
            Toast.makeText(host, R.string.home_no_server, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before either engine starts; onVpnStateChanged dismisses it when the attempt comes
        // up or fails.
        showConnectingDialog();

        if ("ikev2".equals(protocol)) {
            Intent intent = new Intent(host, VpnProfileControlActivity.class);
            intent.setAction("org.matrixvpn.strongswan.action.START_PROFILE");
            // IKEv2 receives only the address; the port lists are not used for it.
            intent.putExtra("Best_server_Strong_Swan", serverIp);
            host.startActivity(intent);
            return;
        }

        String port;
        // Example: "tcp" always takes a TCP port and "udp" always a UDP port. For auto or a null
        // protocol, a UDP list with at least one entry gives a UDP port; a null or empty list
        // falls to the TCP port.
        if ("tcp".equals(protocol)) {
            port = AdsUtils.getTcpPort(0, tcpPorts);
        } else if ("udp".equals(protocol) || (udpPorts != null && !udpPorts.isEmpty())) {
            port = AdsUtils.getUdpPort(0, udpPorts);
        } else {
            // auto takes the server's UDP port, or its TCP port when it lists no UDP port
            port = AdsUtils.getTcpPort(0, tcpPorts);
        }
        Intent intent = new Intent(host, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        intent.putExtra(OpenVPNService.EXTRA_SERVER_ADDRESS, serverIp);
        intent.putExtra(OpenVPNService.EXTRA_SERVER_PORT, port);
        intent.putStringArrayListExtra(OpenVPNService.EXTRA_ALLOWED_APPS, allowedApps());
        host.startService(intent);
    }

    /**
     * The apps ticked on the proxy-apps screen; empty while "all apps" is on.
     */
    private ArrayList<String> allowedApps() {
        // Returns the empty list while PREF_ENABLED_ALL is on, which it counts as when unset.
        ArrayList<String> apps = new ArrayList<>();
        if (ProxyAppsPrefs.getBooleanPref("PREF_ENABLED_ALL", true, host)) {
            return apps;
        }
        for (String packageName : ProxyAppsPrefs.parsePackageSet(
                ProxyAppsPrefs.getStringPref("TICKED_APP_PACKAGES", "", host))) {
            // Blank entries are dropped.
            if (!packageName.isEmpty()) {
                apps.add(packageName);
            }
        }
        return apps;
    }

    /**
     * Checks both engines on their own and stops whichever is active, so a call with nothing
     * running does nothing.
     */
    private void disconnect() {
        if (isIkev2Active()) {
            Intent intent = new Intent(host, CharonVpnService.class);
            intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
            host.startService(intent);
        }
        if (VpnStatus.isVPNActive()) {
            ProfileManager.setConntectedVpnProfileDisconnected(host);
            // stopVPN is skipped while the service is unbound or has no management connection.
            if (openVpnService != null && openVpnService.getManagement() != null) {
                openVpnService.getManagement().stopVPN(false);
            }
        }
    }

    private boolean isIkev2Active() {
        // Any IKEv2 state other than DISCONNECTED counts as active, including connecting, so a
        // pending choice also waits for a connecting session. While unbound it falls back to
        // VpnProfileControlActivity.
        return vpnStateService != null ? vpnStateService.getState() != VpnStateService.State.DISCONNECTED
                : VpnProfileControlActivity.isVpnConnected();
    }

    private boolean isConnected() {
        // True when either engine is connected.
        return VpnStatus.getStatus() == VpnStatus.ConnectionStatus.CONNECTED
                || (vpnStateService != null ? vpnStateService.getState() == VpnStateService.State.CONNECTED
                : VpnProfileControlActivity.isVpnConnected());
    }

    private boolean isConnecting() {
        // There is no fallback here, so IKEv2 never counts as connecting while the state service
        // is unbound.
        return VpnStatus.getStatus() == VpnStatus.ConnectionStatus.CONNECTING
                || (vpnStateService != null && vpnStateService.getState() == VpnStateService.State.CONNECTING);
    }

    private void showConnectingDialog() {
        // When the host is finishing no dialog is made, and the static fields keep their previous
        // values.
        if (host.isFinishing()) return;
        connectingDialog = new Dialog(host);
        connectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectingDialog.setContentView(R.layout.dialog_connecting);
        progressBar = connectingDialog.findViewById(R.id.connecting_progress);
        progressBar.setVisibility(View.VISIBLE);
        connectingDialog.setCancelable(true);
        connectingDialog.show();
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            // The progress bar is hidden only when a showing dialog was dismissed.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Told by both engines. A new connection opens the connected screen; the end of one opens the
     * disconnected screen unless a server choice is replacing it.
     */
    private void onVpnStateChanged() {
        boolean connected = isConnected();
        if (connected && !wasConnected) {
            dismissConnectingDialog();
            reconnecting = false;
            AdsUtils.navigateWithAd(host, VPN_Connection_Activity.class, new Intent());
        } else if (!connected && !isConnecting()) {
            if (!wasConnected) {
                // an attempt that did not come up
                dismissConnectingDialog();
                reconnecting = false;
            } else if (!reconnecting) {
                dismissConnectingDialog();
                AdsUtils.navigateWithAd(host, VPN_Disconnection_Activity.class, new Intent());
            }
        }
        // Updated after the branches, so they compare against the previous state.
        wasConnected = connected;
        // Fires on the first change that shows IKEv2 down. connect reads the best server at that
        // moment, not at the time of the choice.
        if (pendingProtocol != null && !isIkev2Active()) {
            String protocol = pendingProtocol;
            pendingProtocol = null;
            connect(protocol, pendingPremium);
        }
        updateViews();
    }

    private void updateViews() {
        // The views exist only between onCreateView and onDestroyView, while state callbacks can
        // arrive at any time.
        if (statusText == null) return;
        if (isConnected()) {
            statusText.setText(R.string.home_status_connected);
            connectButton.setText(R.string.home_disconnect);
        } else if (isConnecting()) {
            statusText.setText(R.string.home_status_connecting);
            connectButton.setText(R.string.home_disconnect);
        } else {
            statusText.setText(R.string.home_status_disconnected);
            connectButton.setText(R.string.home_connect);
        }
        // The OpenVPN gateway is preferred; the field stays empty when neither engine reports one.
        String gateway = OpenVPNService.getGateway() != null ? OpenVPNService.getGateway()
                : VpnStateService.getGateway();
        serverText.setText(gateway != null ? gateway : "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that updateViews, called by late callbacks, returns early instead of touching
        // detached views.
        statusText = null;
        serverText = null;
        connectButton = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(host).unregisterReceiver(serverChoiceReceiver);
        VpnStatus.removeStateListener(openVpnListener);
        // The IKEv2 listener was registered only if the binding completed.
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(ikev2Listener);
        }
        host.unbindService(vpnStateConnection);
        host.unbindService(openVpnConnection);
        dismissConnectingDialog();
        // Another fragment may have replaced the shared value since; it is cleared only if it is
        // still this host.
        if (activity == host) {
            activity = null;
        }
    }
}
