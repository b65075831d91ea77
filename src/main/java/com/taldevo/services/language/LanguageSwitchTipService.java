/*
 * Holds a fixed peer name and tip text. Between start() and stop(), every locale-change broadcast
 * makes the notification server show that same tip on that peer.
 */
package com.taldevo.services.language;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * When the phone's language changes, has the PC show the tip on switching it from the PC keyboard.
 */
public class LanguageSwitchTipService {
    private static final String TAG = "LanguageSwitchTipService";

    private final Context context;
    private final AndroidNotificationServer notificationServer;
    private final String peerName;
    private final String tip;

    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new locale itself is neither read nor sent. The tip text was fixed at
            // construction, so it stays in the language it was built in.
            AppLogger.debug(TAG, "locale changed, showing tip on " + peerName);
            notificationServer.showTip(peerName, tip);
        }
    };

    public LanguageSwitchTipService(Context context, AndroidNotificationServer notificationServer,
                                    String peerName, String tip) {
        this.context = context;
        this.notificationServer = notificationServer;
        this.peerName = peerName;
        this.tip = tip;
    }

    public void start() {
        context.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * stop() must follow start(), because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void stop() {
        context.unregisterReceiver(localeReceiver);
    }
}
