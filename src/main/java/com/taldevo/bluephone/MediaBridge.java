/*
 * Between start() and stop(), reports "audio_becoming_noisy" with the value "true" to the
 * ConnectivityRmiServer on each becoming-noisy broadcast.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Tells the PC when audio is about to become noisy (headphones or a Bluetooth audio device going
 * away), so playback can pause.
 */
public class MediaBridge {
    private static final String TAG = "MediaBridge";

    private final Context context;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "audio becoming noisy");
            // Every broadcast sends the same value, so the PC receives repeated "true" reports,
            // not a toggle. The server is looked up on each event.
            ServiceManager.getInstance().get(ConnectivityRmiServer.class)
                    .reportState("audio_becoming_noisy", "true");
        }
    };

    public MediaBridge(Context context) {
        this.context = context;
    }

    public void start() {
        // stop() must be paired with start(), because unregistering twice throws.
        context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void stop() {
        context.unregisterReceiver(noisyReceiver);
    }
}
