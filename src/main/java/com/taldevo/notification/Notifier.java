/*
 * Each instance is bound to one channel id. The constructor creates that channel on Android O and
 * later, and builders from createBuilder carry the id, so show() posts on that channel.
 */
package com.taldevo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts notifications on one channel, created on O and later.
 */
public class Notifier {
    private final Context context;
    private final String channelId;

    public Notifier(Context context, String channelId, String channelName, int importance) {
        this.context = context;
        this.channelId = channelId;
        // Before O, channels do not exist and the builder's channel id is ignored. Creating a
        // channel whose id already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    public NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context, channelId);
    }

    public void show(int id, NotificationCompat.Builder builder) {
        getManager().notify(id, builder.build());
    }

    private NotificationManager getManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
