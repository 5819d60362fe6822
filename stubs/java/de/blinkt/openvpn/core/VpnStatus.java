// Stands in for the OpenVPN-style engine's status holder (de.blinkt.openvpn.core.VpnStatus): the state
// of its connection, told to the registered listeners; isVPNActive is true while connecting or connected.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public interface StateListener {
        void updateState(ConnectionStatus status);
    }

    private static final List<StateListener> listeners = new ArrayList<>();
    private static ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static ConnectionStatus getStatus() {
        return status;
    }

    public static boolean isVPNActive() {
        return status != ConnectionStatus.DISCONNECTED;
    }

    static void updateState(ConnectionStatus newStatus) {
        List<StateListener> copy;
        synchronized (VpnStatus.class) {
            status = newStatus;
            copy = new ArrayList<>(listeners);
        }
        for (StateListener listener : copy) {
            listener.updateState(newStatus);
        }
    }
}
