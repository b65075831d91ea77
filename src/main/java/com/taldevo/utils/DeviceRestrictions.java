package com.taldevo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;

public class DeviceRestrictions {

    /**
     * A component disabled on the device (by the user, an admin or a device policy) can't run.
     */
    public static boolean isServiceRestricted(Context context, ComponentName component) {
        int state = context.getPackageManager().getComponentEnabledSetting(component);
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    /**
     * The app's notification icon shows only while notifications are allowed for the app.
     */
    public static boolean canShowNotificationIcon(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
