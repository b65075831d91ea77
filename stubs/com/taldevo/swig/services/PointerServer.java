package com.taldevo.swig.services;

/**
 * Stand-in for the native library's SWIG wrapper of the pointer server: the pointer commands
 * PointerService sends, kept in getCalls(), and reportPointerState, through which the PC side says
 * whether its pointer is connected.
 */
public class PointerServer extends RecordingServer {

    public interface PointerStateListener {
        void onPointerStateChanged(boolean connected);
    }

    private volatile PointerStateListener listener;

    public void setPointerStateListener(PointerStateListener listener) {
        this.listener = listener;
    }

    public void moveBy(int dx, int dy) {
        record("moveBy", dx, dy);
    }

    public void injectMouseDown() {
        record("injectMouseDown");
    }

    public void injectMouseUp() {
        record("injectMouseUp");
    }

    public void setEnabled(boolean enabled) {
        record("setEnabled", enabled);
    }

    /**
     * The PC side reports its pointer state to the listener, if one is set.
     */
    public void reportPointerState(boolean connected) {
        PointerStateListener current = listener;
        if (current != null) {
            current.onPointerStateChanged(connected);
        }
    }
}
