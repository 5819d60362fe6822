package com.velvotor.util;

import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.matrixvpn.models.Response_Pojo;

import java.io.IOException;
import java.net.InetAddress;

public class LatencyMeter {
    private static final int TIMEOUT_MS = 3000;
    // The service starts its best latency at 10000, so an unreachable server is never the best.
    public static final float UNREACHABLE_MS = 10000;

    public static float measure(Response_Pojo server) {
        return measure(server.getServer_ip());
    }

    public static float measure(Premium_Servers server) {
        return measure(server.getServer_ip());
    }

    /**
     * Milliseconds until the address answers (InetAddress.isReachable: an ICMP echo, or a TCP
     * connection to port 7 that is accepted or refused), or UNREACHABLE_MS.
     */
    private static float measure(String address) {
        if (address == null || address.isEmpty()) {
            return UNREACHABLE_MS;
        }
        try {
            InetAddress inetAddress = InetAddress.getByName(address.trim());
            long start = System.nanoTime();
            if (inetAddress.isReachable(TIMEOUT_MS)) {
                return (System.nanoTime() - start) / 1000000f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return UNREACHABLE_MS;
    }
}
