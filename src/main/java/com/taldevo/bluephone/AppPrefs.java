/*
 * Gives one access point to the app's private "app_prefs" preferences file and reads the
 * error-reporting opt-in from it.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private static final String PREFERENCES_NAME = "app_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isErrorReportingEnabled(Context context) {
        // A flag that was never written reads as false, so reporting stays off until something
        // enables it.
        return getPreferences(context).getBoolean("error_reporting_enabled", false);
    }
}
