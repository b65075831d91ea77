package com.taldevo.swig.services;

import com.taldevo.swig.connectivity.ConnectivityRmiServer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library's SWIG wrapper of the share server, the PC-facing end of file
 * and URI sharing. Each call that would reach the PC is kept, in order, as a line in getCalls().
 */
public class ShareServer {
    private final ByteBuffer key;
    private final int length;
    private ConnectivityRmiServer rmiServer;
    private final List<String> calls = new ArrayList<String>();

    public ShareServer(ByteBuffer key, int length) {
        this.key = key;
        this.length = length;
    }

    public void init(ConnectivityRmiServer rmiServer) {
        this.rmiServer = rmiServer;
    }

    public synchronized void setUploadInfo(int port, String uploadToken) {
        calls.add("setUploadInfo(" + port + ", " + uploadToken + ")");
    }

    public synchronized void openUri(String uri, String mimeType, String name) {
        calls.add("openUri(" + uri + ", " + mimeType + ", " + name + ")");
    }

    public synchronized void setBeamingActive(boolean active) {
        calls.add("setBeamingActive(" + active + ")");
    }

    public synchronized void setPictureBeaming(boolean enabled) {
        calls.add("setPictureBeaming(" + enabled + ")");
    }

    /**
     * What reached the PC so far, oldest first.
     */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }
}
