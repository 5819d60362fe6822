/*
 * Lazily builds one process-wide Volley RequestQueue on the application context and shares it with
 * every caller; the synchronized getInstance stops concurrent first calls from building two, and
 * contexts passed later are ignored.
 */
package com.velvotor.matrixvpn;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // Create the RequestQueue using the application context
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
