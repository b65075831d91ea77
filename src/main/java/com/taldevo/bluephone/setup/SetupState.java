/*
 * Setup checks: whether telephony hardware is present, so SMS can work, and the
 * "device_info_dialog_shown" flag in AppPrefs, which reads false until something sets it.
 */
package com.taldevo.bluephone.setup;

import android.content.Context;
import android.content.pm.PackageManager;

import com.taldevo.bluephone.AppPrefs;

public class SetupState {

    public static boolean isSmsSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isDeviceInfoDialogShown(Context context) {
        return AppPrefs.getPreferences(context).getBoolean("device_info_dialog_shown", false);
    }
}
