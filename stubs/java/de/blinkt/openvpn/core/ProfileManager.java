// Stands in for the OpenVPN-style engine's profile manager (de.blinkt.openvpn.core.ProfileManager): it
// remembers which server the engine last connected to, and the app marks that connection as ended.
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {

    private static final String PREFS = "openvpn";
    private static final String CONNECTED_PROFILE = "connected_profile";

    static void setConnectedVpnProfile(Context context, String server) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CONNECTED_PROFILE, server).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(CONNECTED_PROFILE).apply();
    }
}
