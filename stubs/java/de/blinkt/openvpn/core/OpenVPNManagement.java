// Stands in for the OpenVPN-style engine's management interface (de.blinkt.openvpn.core.OpenVPNManagement),
// through which the app stops the running connection.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
