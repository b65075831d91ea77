/*
 * Between start() and stop(), forwards the state string of every phone-state broadcast to the
 * ConnectivityRmiServer under "call_state".
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Tells the PC the phone's call state (idle, ringing, offhook) whenever it changes.
 */
public class CallBridge {
    private static final String TAG = "CallBridge";

    private final Context context;

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is one of TelephonyManager's EXTRA_STATE_* strings and is passed on
            // unchanged. getStringExtra returns null when the extra is missing.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            AppLogger.debug(TAG, "call state " + state);
            ServiceManager.getInstance().get(ConnectivityRmiServer.class).reportState("call_state", state);
        }
    };

    public CallBridge(Context context) {
        this.context = context;
    }

    public void start() {
        // stop() must follow a matching start(), because unregistering a receiver that is not
        // registered throws.
        context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void stop() {
        context.unregisterReceiver(phoneStateReceiver);
    }
}
