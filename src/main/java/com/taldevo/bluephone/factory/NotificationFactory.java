/*
 * Creates the two Notifiers the app posts with: a low-importance "connection" channel and a
 * high-importance "companion" channel.
 */
package com.taldevo.bluephone.factory;

import android.app.NotificationManager;
import android.content.Context;

import com.taldevo.notification.Notifier;

public class NotificationFactory {

    public static Notifier createForegroundNotifier(Context context) {
        return new Notifier(context, "connection", "Connection", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notifier createCompanionNotifier(Context context) {
        return new Notifier(context, "companion", "Companion", NotificationManager.IMPORTANCE_HIGH);
    }
}
