// Stands in for the strongSwan-style engine's VPN service (org.matrixvpn.strongswan.logic.CharonVpnService).
// The app starts it with its DISCONNECT action to bring the IKEv2 connection down; the stand-in then
// takes the engine to DISCONNECTED (see VpnStateService) and stops itself.
package org.matrixvpn.strongswan.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CharonVpnService extends Service {

    public static final String DISCONNECT_ACTION = "org.matrixvpn.strongswan.CharonVpnService.DISCONNECT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            VpnStateService.disconnectEngine();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
