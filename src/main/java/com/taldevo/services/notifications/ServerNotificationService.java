/*
 * Pushes notification options to the AndroidNotificationServer each time the app's
 * ACTION_CACHE_INIT broadcast arrives: whether notifications are interactive, whether they carry
 * the icon, and the two prompt texts. The constructor only stores these settings and the two
 * string resource ids. start registers the receiver under the app's broadcast permission and stop
 * unregisters it, so stop needs an earlier start on the same context or unregisterReceiver throws.
 * The resource ids become text only when a broadcast is delivered, using the receiving context, so
 * the texts follow the configuration in force at that moment.
 */
package com.taldevo.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.services.errorlog.ErrorLogSink;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.utils.PermissionUtils;

/**
 * Sets up the PC's side of notification mirroring once the notification cache is initialized
 * (the app's ACTION_CACHE_INIT event): whether notifications are interactive, whether they carry
 * the app icon, and the texts of the dismissal prompt the PC shows.
 */
public class ServerNotificationService {
    private static final String TAG = "ServerNotificationService";

    private static final String ACTION_CACHE_INIT = "ACTION_CACHE_INIT";

    private final Context context;
    private final AndroidNotificationServer notificationServer;
    private final boolean interactive;
    private final boolean isNotificationIconEnabled;
    private final int promptResId;
    private final int dontShowAgainResId;
    private final ErrorLogSink errorLog;

    /**
     * Runs on every ACTION_CACHE_INIT delivery, so the options are sent again each time the cache
     * is initialized, not just once.
     */
    private final BroadcastReceiver cacheInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "cache initialized, sending notification options");
            notificationServer.setNotificationOptions(interactive, isNotificationIconEnabled,
                    context.getString(promptResId), context.getString(dontShowAgainResId));
        }
    };

    public ServerNotificationService(Context context, AndroidNotificationServer notificationServer,
                                     boolean interactive, boolean isNotificationIconEnabled,
                                     int promptResId, int dontShowAgainResId, ErrorLogSink errorLog) {
        this.context = context;
        this.notificationServer = notificationServer;
        this.interactive = interactive;
        this.isNotificationIconEnabled = isNotificationIconEnabled;
        this.promptResId = promptResId;
        this.dontShowAgainResId = dontShowAgainResId;
        this.errorLog = errorLog;
    }

    public void start() {
        // With this permission argument, only senders holding the permission can trigger the
        // receiver. The null handler makes onReceive run on the main thread.
        context.registerReceiver(cacheInitReceiver, new IntentFilter(ACTION_CACHE_INIT),
                PermissionUtils.getBroadcastPermission(context), null);
    }

    public void stop() {
        context.unregisterReceiver(cacheInitReceiver);
    }
}
