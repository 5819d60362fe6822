// Stands in for the strongSwan-style engine's VPN profile (org.matrixvpn.strongswan.data.VpnProfile).
// The app hands VpnStateService.connect only the profile's UUID, so the engine must know the profile
// by its UUID: a profile is kept in a store of the process once its UUID is set (in place of the
// engine's profile database).
package org.matrixvpn.strongswan.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the engine's profile, whose setUUID only stores the UUID, this one also files the profile
 * in a store of the process. A null UUID therefore throws NullPointerException, since
 * ConcurrentHashMap takes no null keys, and a profile given a second UUID can still be found under
 * the first.
 */
public class VpnProfile {

    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    private static final Map<UUID, VpnProfile> profiles = new ConcurrentHashMap<>();

    private long id;
    private UUID uuid;
    private String name, gateway, username, password, certificateAlias, userCertificateAlias;
    private String localId, remoteId, excludedSubnets, selectedApps, ikeProposal, dnsServers;
    private Integer mtu, port, splitTunneling, natKeepAlive, flags;
    private VpnType vpnType;
    private SelectedAppsHandling selectedAppsHandling;

    /** The profile last given this UUID, or null. */
    public static VpnProfile find(UUID uuid) {
        return profiles.get(uuid);
    }

    public void setId(long id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        profiles.put(uuid, this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setUserCertificateAlias(String userCertificateAlias) {
        this.userCertificateAlias = userCertificateAlias;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setExcludedSubnets(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }

    public void setSelectedApps(String selectedApps) {
        this.selectedApps = selectedApps;
    }

    public void setNATKeepAlive(Integer natKeepAlive) {
        this.natKeepAlive = natKeepAlive;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setIkeProposal(String ikeProposal) {
        this.ikeProposal = ikeProposal;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }
}
