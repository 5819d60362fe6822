// Stands in for the strongSwan-style engine's security provider: it registers the "LocalCertificateStore"
// KeyStore type (LocalCertificateKeyStoreSpi) that Latency_Calculation_Service installs the IKEv2 CA
// certificate into.
package org.matrixvpn.strongswan.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", "1.0", "KeyStore for the locally installed CA certificates");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
