package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * Posts the phone's call state (idle, ringing, offhook) on the MessageBus whenever it changes.
 */
public class CallBridge {
    private static final String TAG = "CallBridge";

    public static final String ACTION_CALL_STATE = "com.taldevo.bluephone.action.CALL_STATE";
    public static final String EXTRA_STATE = "com.taldevo.bluephone.extra.STATE";

    private final Context context;

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            AppLogger.debug(TAG, "call state " + state);
            BusEvent event = new BusEvent();
            event.init(context, ACTION_CALL_STATE);
            MessageBus.getInstance().post(event.putExtra(EXTRA_STATE, state));
        }
    };

    public CallBridge(Context context) {
        this.context = context;
    }

    public void start() {
        context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void stop() {
        context.unregisterReceiver(phoneStateReceiver);
    }
}
