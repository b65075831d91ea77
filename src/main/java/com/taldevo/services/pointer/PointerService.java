/*
 * Passes trackpad input (relative moves, button down and up, and the enabled flag) straight to the
 * PointerServer, and mirrors the PC pointer's connection state. start installs a listener that
 * stores each state change in a volatile field. The listener then hands the change to whatever
 * callback is set at that moment. stop removes the listener and resets the stored state to
 * disconnected.
 */
package com.taldevo.services.pointer;

import android.content.Context;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.PointerServer;

/**
 * The phone's trackpad for the PC's pointer: moves and clicks go to the PointerServer, and the PC's
 * pointer state comes back through it to the state callback.
 */
public class PointerService {
    private static final String TAG = "PointerService";

    public interface PointerStateCallback {
        void onConnectionChanged(boolean connected);
    }

    private final Context context;
    private final PointerServer pointerServer;
    private final byte[] sessionKey;
    private final byte[] peerKey;
    /**
     * These are volatile so that isConnected and the listener see the latest write from another
     * thread without locking.
     */
    private volatile boolean connected;
    private volatile PointerStateCallback stateCallback;

    private final PointerServer.PointerStateListener stateListener = new PointerServer.PointerStateListener() {
        @Override
        public void onPointerStateChanged(boolean isConnected) {
            AppLogger.debug(TAG, "pointer connected=" + isConnected);
            connected = isConnected;
            // Reads the callback into a local once, so a concurrent setStateCallback(null) between
            // the null check and the call cannot cause a NullPointerException.
            PointerStateCallback callback = stateCallback;
            if (callback != null) {
                callback.onConnectionChanged(isConnected);
            }
        }
    };

    public PointerService(Context context, PointerServer pointerServer, byte[] sessionKey, byte[] peerKey) {
        this.context = context;
        this.pointerServer = pointerServer;
        this.sessionKey = sessionKey;
        this.peerKey = peerKey;
    }

    public void start() {
        pointerServer.setPointerStateListener(stateListener);
    }

    public void stop() {
        pointerServer.setPointerStateListener(null);
        // Once the listener is removed, no further updates arrive, so the stored state is cleared
        // here. A registered callback is not told about this reset.
        connected = false;
    }

    public void moveBy(int dx, int dy) {
        pointerServer.moveBy(dx, dy);
    }

    public void injectMouseDown() {
        pointerServer.injectMouseDown();
    }

    public void injectMouseUp() {
        pointerServer.injectMouseUp();
    }

    public void setEnabled(boolean enabled) {
        pointerServer.setEnabled(enabled);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setStateCallback(PointerStateCallback callback) {
        stateCallback = callback;
    }
}
