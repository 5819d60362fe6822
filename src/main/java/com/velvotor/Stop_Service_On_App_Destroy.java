package com.velvotor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.VPN_Time_Service;

/**
 * Started next to Latency_Calculation_Service. When the app's task is removed it stops the app's
 * own services and then itself; a VPN that is up stays up.
 */
public class Stop_Service_On_App_Destroy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopService(new Intent(this, Latency_Calculation_Service.class));
        stopService(new Intent(this, VPN_Time_Service.class));
        stopSelf();
    }
}
