// Stands in for the strongSwan-style engine's VPN types (org.matrixvpn.strongswan.data.VpnType):
// the IKEv2 EAP type the app connects with, which authenticates with a user name and password.
package org.matrixvpn.strongswan.data;

import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
