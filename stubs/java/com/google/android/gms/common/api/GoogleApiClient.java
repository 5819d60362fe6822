// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api): only the
// connection callbacks interface that Location_Screen implements; nothing builds a client.
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }
}
