/*
 * Between start() and stop(), passes the id from each input-method-changed broadcast to the
 * AndroidNotificationServer given at construction.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Tells the PC which input method (soft keyboard) the phone switched to.
 */
public class InputBridge {
    private static final String TAG = "InputBridge";

    private final Context context;
    private final AndroidNotificationServer notificationServer;

    private final BroadcastReceiver inputMethodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system puts the new method's id in the "input_method_id" extra. It is null when
            // the extra is absent and is passed on as is.
            String inputMethodId = intent.getStringExtra("input_method_id");
            AppLogger.debug(TAG, "input method " + inputMethodId);
            // Runs on the main thread, because start() registers the receiver without a handler.
            notificationServer.setInputMethod(inputMethodId);
        }
    };

    public InputBridge(Context context, AndroidNotificationServer notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
    }

    public void start() {
        context.registerReceiver(inputMethodReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
    }

    /**
     * stop() must be paired with start(), because unregistering a receiver twice throws.
     */
    public void stop() {
        context.unregisterReceiver(inputMethodReceiver);
    }
}
