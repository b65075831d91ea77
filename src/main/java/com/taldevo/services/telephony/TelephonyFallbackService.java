/*
 * Listens for the system's SMS_RECEIVED broadcast and forwards each message's sender and full text
 * to the AndroidNotificationServer. A long message can arrive as several parts in one intent. The
 * receiver takes the sender from the first part and uses joinBody to join every part's body in
 * order. start and stop register and unregister the receiver on the given context.
 */
package com.taldevo.services.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Used when the app's own SMS broadcast is not set up: hears the system's SMS_RECEIVED directly and
 * hands each message (its parts joined) to the PC.
 */
public class TelephonyFallbackService {
    private static final String TAG = "TelephonyFallbackService";

    private final Context context;
    private final AndroidNotificationServer notificationServer;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            AppLogger.debug(TAG, "SMS received in " + parts.length + " parts");
            // The first part's originating address stands for the sender of the whole delivery.
            notificationServer.onSmsReceived(parts[0].getOriginatingAddress(), joinBody(parts));
        }
    };

    /**
     * Concatenates the bodies in array order with no separator, so parts "Hel" and "lo" give
     * "Hello". An empty array gives the empty string.
     */
    public static String joinBody(SmsMessage[] parts) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getMessageBody());
        }
        return body.toString();
    }

    public TelephonyFallbackService(Context context, AndroidNotificationServer notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
    }

    public void start() {
        context.registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    public void stop() {
        context.unregisterReceiver(smsReceiver);
    }
}
