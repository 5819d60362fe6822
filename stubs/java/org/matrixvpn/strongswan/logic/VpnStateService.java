// Stands in for the strongSwan-style IKEv2 engine's state service (org.matrixvpn.strongswan.logic.VpnStateService),
// which the app binds to connect, disconnect and read the VPN state. No tunnel is built: connect goes
// CONNECTING then CONNECTED to the profile's gateway, disconnect goes DISCONNECTED, each step posted on
// the main looper and told to the registered listeners. The state belongs to the engine, not to one
// bound instance, so it is kept in static fields and outlives a service that every client unbound.
package org.matrixvpn.strongswan.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.matrixvpn.strongswan.data.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VpnStateService extends Service {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public enum ErrorState {
        NO_ERROR,
        /** The profile to connect is unknown to the engine. */
        GENERIC_ERROR,
        /** The profile names no gateway. */
        LOOKUP_FAILED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final List<VpnStateListener> listeners = new ArrayList<>();
    private static State state = State.DISCONNECTED;
    private static ErrorState errorState = ErrorState.NO_ERROR;
    private static VpnProfile profile;
    private static String gateway;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /** The gateway of the current connection, or null while none is up. */
    public static String getGateway() {
        return gateway;
    }

    /**
     * Connects the profile whose UUID is under "_uuid" in the given arguments.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        String uuid = profileInfo != null ? profileInfo.getString("_uuid") : null;
        VpnProfile found = uuid != null ? VpnProfile.find(UUID.fromString(uuid)) : null;
        post(() -> {
            if (found == null) {
                setState(State.DISCONNECTED, ErrorState.GENERIC_ERROR, null);
                return;
            }
            profile = found;
            String host = found.getGateway();
            if (host == null || host.isEmpty()) {
                setState(State.DISCONNECTED, ErrorState.LOOKUP_FAILED, null);
                return;
            }
            setState(State.CONNECTING, ErrorState.NO_ERROR, null);
            post(() -> {
                // A disconnect that came in between wins.
                if (state == State.CONNECTING && profile == found) {
                    setState(State.CONNECTED, ErrorState.NO_ERROR, host);
                }
            });
        });
    }

    public void disconnect() {
        disconnectEngine();
    }

    static void disconnectEngine() {
        post(() -> setState(State.DISCONNECTED, ErrorState.NO_ERROR, null));
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static void setState(State newState, ErrorState newError, String newGateway) {
        state = newState;
        errorState = newError;
        gateway = newGateway;
        Log.d("VpnStateService", newState + " " + newError + (newGateway != null ? " " + newGateway : ""));
        List<VpnStateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (VpnStateListener listener : copy) {
            listener.stateChanged();
        }
    }
}
