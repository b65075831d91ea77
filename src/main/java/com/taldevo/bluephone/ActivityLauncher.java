package com.taldevo.bluephone;

import android.content.Context;
import android.content.Intent;

import com.taldevo.AppLogger;

public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    /**
     * Callers are services and the application context, so the activity gets a new task.
     */
    public static void launch(Context context, Class<?> activityClass) {
        AppLogger.debug(TAG, "launch: " + activityClass.getSimpleName());
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
