// Stands in for the strongSwan-style engine's application class (org.matrixvpn.strongswan.logic.StrongSwanApplication):
// the app's Application, which hands out the application Context statically and registers the
// "LocalCertificateStore" KeyStore type the engine keeps its CA certificates in.
package org.matrixvpn.strongswan.logic;

import android.app.Application;
import android.content.Context;

import org.matrixvpn.strongswan.security.LocalCertificateKeyStoreProvider;

import java.security.Security;

public class StrongSwanApplication extends Application {

    private static Context context;

    static {
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
