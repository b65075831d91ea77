package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * Posts the battery level, in percent, on the MessageBus whenever the battery changes.
 */
public class BatteryBridge {
    private static final String TAG = "BatteryBridge";

    public static final String ACTION_BATTERY_LEVEL = "com.taldevo.bluephone.action.BATTERY_LEVEL";
    public static final String EXTRA_LEVEL = "com.taldevo.bluephone.extra.LEVEL";

    private final Context context;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            AppLogger.debug(TAG, "battery level " + level);
            BusEvent event = new BusEvent();
            event.init(context, ACTION_BATTERY_LEVEL);
            MessageBus.getInstance().post(event.putExtra(EXTRA_LEVEL, String.valueOf(level)));
        }
    };

    public BatteryBridge(Context context) {
        this.context = context;
    }

    public void start() {
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop() {
        context.unregisterReceiver(batteryReceiver);
    }
}
