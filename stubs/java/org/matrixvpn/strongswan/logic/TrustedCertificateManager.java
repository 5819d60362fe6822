// Stands in for the strongSwan-style engine's CA certificate manager (org.matrixvpn.strongswan.logic.TrustedCertificateManager).
// It holds the CA certificates of the "LocalCertificateStore" KeyStore by alias; reset() reloads them
// after the app has installed one.
package org.matrixvpn.strongswan.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

public class TrustedCertificateManager {

    private static TrustedCertificateManager instance;

    private Hashtable<String, X509Certificate> certificates = new Hashtable<>();

    public static synchronized TrustedCertificateManager getInstance() {
        if (instance == null) {
            instance = new TrustedCertificateManager();
            instance.reset();
        }
        return instance;
    }

    /**
     * Reloads at once, where strongSwan's reset only marks the cache for reload on next use.
     */
    public synchronized TrustedCertificateManager reset() {
        Hashtable<String, X509Certificate> loaded = new Hashtable<>();
        try {
            // Only this store; strongSwan also loads system and user CAs from AndroidCAStore.
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    loaded.put(alias, (X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            Log.e("TrustedCertificateManager", "loading the local certificates failed", e);
        }
        certificates = loaded;
        return this;
    }
}
