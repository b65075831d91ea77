/*
 * Forwards each SMS announced by the app's own SMS_BROADCAST_ACTION to the
 * AndroidNotificationServer, reading the sender and text straight from the intent's extras. start
 * registers the receiver with the app's broadcast permission, so only senders holding that
 * permission reach it. stop unregisters the receiver.
 */
package com.taldevo.services.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.bluephone.AppIntentActions;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.utils.PermissionUtils;

/**
 * Hands each SMS the app broadcasts (sender in EXTRA_PHONE_NUMBER, text in EXTRA_TEXT) to the PC.
 */
public class TelephonyService {
    private static final String TAG = "TelephonyService";

    private final Context context;
    private final AndroidNotificationServer notificationServer;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "SMS received");
            // getStringExtra returns null for a missing extra, and that null is passed on as it
            // is.
            notificationServer.onSmsReceived(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER),
                    intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    };

    public TelephonyService(Context context, AndroidNotificationServer notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
    }

    public void start() {
        context.registerReceiver(smsReceiver, new IntentFilter(AppIntentActions.Actions.SMS_BROADCAST_ACTION),
                PermissionUtils.getBroadcastPermission(context), null);
    }

    public void stop() {
        context.unregisterReceiver(smsReceiver);
    }
}
