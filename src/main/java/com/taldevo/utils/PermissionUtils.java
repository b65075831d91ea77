package com.taldevo.utils;

import android.content.Context;

import com.taldevo.bluephone.AppIntentActions;

public class PermissionUtils {

    /**
     * The signature permission the manifest declares, so only the app's own components send or
     * receive its broadcasts.
     */
    public static String getBroadcastPermission(Context context) {
        return AppIntentActions.Actions.ACCESS_COMPONENTS_ACTION;
    }
}
