package com.taldevo.bluephone.setup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SetupPermissions {

    /**
     * The runtime permissions the telephony services need before a connection starts. Storage is
     * asked for separately, when a file is shared.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS
    };

    public static String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static boolean isPermissionMissing(Context context) {
        return getMissingPermissions(context).length > 0;
    }
}
