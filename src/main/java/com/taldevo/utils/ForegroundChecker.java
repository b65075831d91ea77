package com.taldevo.utils;

import android.app.ActivityManager;

public class ForegroundChecker {

    /**
     * True only while one of the app's activities is visible; a foreground service alone ranks
     * lower (IMPORTANCE_FOREGROUND_SERVICE).
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
