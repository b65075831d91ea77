/*
 * Between start() and stop(), a receiver for the system's new-outgoing-call broadcast passes each
 * dialed number to the external-dialers server, whichever app placed the call.
 */
package com.taldevo.services.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidExternalDialersServer;

/**
 * Tells the PC the number of each outgoing call placed from any dialer on the phone.
 */
public class ExternalDialerService {
    private static final String TAG = "ExternalDialerService";

    private final Context context;
    private final AndroidExternalDialersServer dialersServer;

    private final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The number comes from EXTRA_PHONE_NUMBER and is null when the broadcast lacks it.
            // Only the fact of the call is logged, not the number.
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            AppLogger.debug(TAG, "outgoing call");
            dialersServer.onOutgoingCall(number);
        }
    };

    public ExternalDialerService(Context context, AndroidExternalDialersServer dialersServer) {
        this.context = context;
        this.dialersServer = dialersServer;
    }

    public void start() {
        context.registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    public void stop() {
        context.unregisterReceiver(outgoingCallReceiver);
    }
}
