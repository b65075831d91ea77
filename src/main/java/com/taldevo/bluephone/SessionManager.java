/*
 * Holds a per-session key. start() replaces it with 32 fresh random bytes, stop() drops it, and
 * getKey() returns the current key, which is null before start() or after stop().
 */
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.AppLogger;

import java.security.SecureRandom;

/**
 * Holds the key of one connection to the peer; start() draws a fresh random one.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final int SESSION_KEY_LENGTH = 32;

    private final Context context;
    private final byte[] peerKey;
    private byte[] key;

    public SessionManager(Context context, byte[] peerKey) {
        this.context = context;
        this.peerKey = peerKey;
    }

    public void start() {
        key = new byte[SESSION_KEY_LENGTH];
        // SecureRandom gives cryptographically strong bytes, and each start() draws new ones, so
        // each session gets its own key.
        new SecureRandom().nextBytes(key);
        AppLogger.debug(TAG, "start: new session key");
    }

    public void stop() {
        key = null;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the session key.
     */
    public byte[] getKey() {
        return key;
    }
}
