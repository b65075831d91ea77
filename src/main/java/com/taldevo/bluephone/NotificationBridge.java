/*
 * Between start() and stop(), sends the ringer mode from each ringer-mode-changed broadcast to the
 * AndroidNotificationServer given at construction.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Tells the PC the phone's ringer mode (silent, vibrate, normal), which decides how mirrored
 * notifications sound there, whenever it changes.
 */
public class NotificationBridge {
    private static final String TAG = "NotificationBridge";

    private final Context context;
    private final AndroidNotificationServer notificationServer;

    private final BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is AudioManager's int constant (RINGER_MODE_SILENT 0, VIBRATE 1, NORMAL 2)
            // and is passed on unchanged. A broadcast lacking the extra is reported as normal.
            int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            AppLogger.debug(TAG, "ringer mode " + ringerMode);
            notificationServer.setRingerMode(ringerMode);
        }
    };

    public NotificationBridge(Context context, AndroidNotificationServer notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
    }

    public void start() {
        // RINGER_MODE_CHANGED_ACTION is sticky, so registering delivers the current mode
        // immediately.
        context.registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    public void stop() {
        // Must follow a matching start(), because unregistering a receiver that is not registered
        // throws.
        context.unregisterReceiver(ringerModeReceiver);
    }
}
