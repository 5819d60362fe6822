// Stands in for the OpenVPN-style engine's service (de.blinkt.openvpn.core.OpenVPNService). No tunnel
// is built. Started with START_SERVICE and a server address, it goes CONNECTING then CONNECTED to that
// server (each step posted on the main looper and told to VpnStatus's listeners); its management's
// stopVPN goes DISCONNECTED. The profile comes as intent extras: EXTRA_SERVER_ADDRESS (String),
// EXTRA_SERVER_PORT (String, as the server list gives ports) and EXTRA_ALLOWED_APPS (ArrayList<String>
// of package names; absent or empty means every app). The app binds it (START_SERVICE action) for
// its LocalBinder. The connection belongs to the engine, not to one instance, so it is kept in
// static fields.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_SERVER_ADDRESS = "de.blinkt.openvpn.SERVER_ADDRESS";
    public static final String EXTRA_SERVER_PORT = "de.blinkt.openvpn.SERVER_PORT";
    public static final String EXTRA_ALLOWED_APPS = "de.blinkt.openvpn.ALLOWED_APPS";

    private static String serverAddress;
    private static String serverPort;
    private static ArrayList<String> allowedApps = new ArrayList<>();
    private static String gateway;
    /** Counts connection attempts, so that a step of a superseded attempt is dropped. */
    private static int attempt;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final OpenVPNManagement management = replaceConnection -> {
        attempt++;
        post(() -> {
            gateway = null;
            VpnStatus.updateState(VpnStatus.ConnectionStatus.DISCONNECTED);
        });
        stopSelf();
        return true;
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && START_SERVICE.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_SERVER_ADDRESS) != null) {
            String address = intent.getStringExtra(EXTRA_SERVER_ADDRESS);
            String port = intent.getStringExtra(EXTRA_SERVER_PORT);
            ArrayList<String> apps = intent.getStringArrayListExtra(EXTRA_ALLOWED_APPS);
            Log.d("OpenVPNService", "connect " + address + ":" + port + ", apps " + (apps == null || apps.isEmpty() ? "all" : apps));
            int thisAttempt = ++attempt;
            post(() -> {
                if (thisAttempt != attempt) {
                    return;
                }
                serverAddress = address;
                serverPort = port;
                allowedApps = apps != null ? apps : new ArrayList<>();
                gateway = null;
                VpnStatus.updateState(VpnStatus.ConnectionStatus.CONNECTING);
                post(() -> {
                    if (thisAttempt != attempt) {
                        return;
                    }
                    gateway = address;
                    ProfileManager.setConnectedVpnProfile(this, address);
                    VpnStatus.updateState(VpnStatus.ConnectionStatus.CONNECTED);
                });
            });
        }
        return START_NOT_STICKY;
    }

    /** The management of the running connection, or null while none is connecting or up. */
    public OpenVPNManagement getManagement() {
        return VpnStatus.isVPNActive() ? management : null;
    }

    /** The server of the current connection, or null while none is up. */
    public static String getGateway() {
        return gateway;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static String getServerPort() {
        return serverPort;
    }

    public static ArrayList<String> getAllowedApps() {
        return allowedApps;
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
