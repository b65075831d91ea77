/*
 * Keeps an in-memory map of paired PCs keyed by Bluetooth address, filled by load() from the
 * "peers" preferences file. get() finds nothing until load() has run. Each later load() rebuilds
 * the map from disk. A record that fails to parse is logged and skipped, and the load goes on.
 * getKeyLastByte turns a peer's stored key into a short hex tag.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taldevo.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The PCs paired with this phone, one JSON record per Bluetooth address in the "peers"
 * preferences: {"name": ..., "key": base64, "showDisconnectConfirmation": bool}.
 */
public class PeerStore {
    private static final String TAG = "PeerStore";
    private static final String PREFERENCES_NAME = "peers";

    public static class PeerInfo {
        public final String address;
        public final String name;
        public final byte[] key;
        public final boolean showDisconnectConfirmation;

        PeerInfo(String address, String name, byte[] key, boolean showDisconnectConfirmation) {
            this.address = address;
            this.name = name;
            this.key = key;
            this.showDisconnectConfirmation = showDisconnectConfirmation;
        }

        public String getId() {
            // Removes the colons and lowercases, so six colon-separated hex pairs become twelve
            // lowercase hex digits.
            return address.replace(":", "").toLowerCase();
        }
    }

    private final Context context;
    /**
     * Keyed by the preference key exactly as stored, so get() needs the same string, including
     * letter case.
     */
    private final Map<String, PeerInfo> peers = new HashMap<String, PeerInfo>();

    public PeerStore(Context context) {
        this.context = context;
    }

    public void load() {
        // Cleared first so a peer removed from preferences also disappears from memory on reload.
        peers.clear();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // A non-string value throws ClassCastException, a missing name or key throws
                // JSONException, and bad base64 throws IllegalArgumentException. All three are
                // caught below, so one bad record does not stop the rest.
                JSONObject record = new JSONObject((String) entry.getValue());
                peers.put(entry.getKey(), new PeerInfo(entry.getKey(),
                        record.getString("name"),
                        Base64.decode(record.getString("key"), Base64.NO_WRAP),
                        record.optBoolean("showDisconnectConfirmation", false)));
            } catch (JSONException | ClassCastException | IllegalArgumentException e) {
                AppLogger.error(TAG, "load: skipping bad record for " + entry.getKey(), e);
            }
        }
    }

    public PeerInfo get(String address) {
        // Returns null for an unknown address or before load().
        return peers.get(address);
    }

    public static String getKeyLastByte(PeerInfo peerInfo) {
        // Returns null when there is no peer, no key or an empty key, so no index is taken on an
        // empty array.
        if (peerInfo == null || peerInfo.key == null || peerInfo.key.length == 0) {
            return null;
        }
        // %02x on a byte prints it as two unsigned lowercase hex digits: -1 gives "ff" and 10
        // gives "0a".
        return String.format("%02x", peerInfo.key[peerInfo.key.length - 1]);
    }
}
