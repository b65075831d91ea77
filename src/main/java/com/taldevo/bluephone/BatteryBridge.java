/*
 * Watches battery-changed broadcasts between start() and stop(). Each new level is turned into a
 * percentage and sent as a string under "battery_level" to the ConnectivityRmiServer found in
 * ServiceManager. start() and stop() must be called in pairs, because unregistering a receiver
 * that is not registered throws.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Tells the PC the battery level, in percent, whenever the battery changes.
 */
public class BatteryBridge {
    private static final String TAG = "BatteryBridge";

    private final Context context;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Multiplies before dividing so integer division keeps precision: a level of 45 on a
            // scale of 50 gives 45*100/50 = 90. A missing level extra reads as 0 and a missing
            // scale reads as 100.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            AppLogger.debug(TAG, "battery level " + level);
            // The server is looked up on each broadcast rather than held, so every report goes to
            // whichever server is registered at that moment.
            ServiceManager.getInstance().get(ConnectivityRmiServer.class)
                    .reportState("battery_level", String.valueOf(level));
        }
    };

    public BatteryBridge(Context context) {
        this.context = context;
    }

    public void start() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once, without waiting for a change.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop() {
        context.unregisterReceiver(batteryReceiver);
    }
}
