package com.taldevo.swig.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library's SWIG wrapper of the RMI server the PC talks to. It keeps what
 * the app announces and builds the greeting the app sends once the PC's link is accepted.
 */
public class ConnectivityRmiServer {
    private final IConnectivityRmiService.AppInfo appInfo;
    private final String peerId;
    private final int keyLength;
    private final String flavor;
    private final List<String> calls = new ArrayList<String>();

    public ConnectivityRmiServer(IConnectivityRmiService.AppInfo appInfo, String peerId, int keyLength, String flavor) {
        this.appInfo = appInfo;
        this.peerId = peerId;
        this.keyLength = keyLength;
        this.flavor = flavor;
    }

    public byte[] getHandshake() {
        return (flavor + ";" + peerId + ";" + keyLength + ";" + appInfo + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A named phone state told to the PC, kept in getCalls() as "reportState(name, value)".
     */
    public synchronized void reportState(String name, String value) {
        calls.add("reportState(" + name + ", " + value + ")");
    }

    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }
}
