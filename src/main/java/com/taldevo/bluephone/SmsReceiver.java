package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.taldevo.AppLogger;
import com.taldevo.services.telephony.TelephonyFallbackService;
import com.taldevo.utils.PermissionUtils;

/**
 * Hears each system SMS and broadcasts it inside the app as SMS_BROADCAST_ACTION: the sender in
 * EXTRA_PHONE_NUMBER, the text (its parts joined) in EXTRA_TEXT.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        AppLogger.debug(TAG, "SMS received in " + parts.length + " parts");
        Intent sms = new Intent(AppIntentActions.Actions.SMS_BROADCAST_ACTION).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_PHONE_NUMBER, parts[0].getOriginatingAddress())
                .putExtra(Intent.EXTRA_TEXT, TelephonyFallbackService.joinBody(parts));
        context.sendBroadcast(sms, PermissionUtils.getBroadcastPermission(context));
    }
}
