package com.taldevo.utils;

public class NetworkUtils {
    /**
     * Wi-Fi Direct groups hand out addresses in 192.168.49.0/24.
     */
    public static boolean isP2pAddress(String ip) {
        return ip.startsWith("192.168.49.");
    }
}
