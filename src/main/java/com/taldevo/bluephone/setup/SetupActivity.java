/*
 * Requests whichever of SetupPermissions' required permissions are still missing and finishes once
 * the user has answered. If none are missing, it finishes without showing anything.
 */
package com.taldevo.bluephone.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.taldevo.AppLogger;

/**
 * Asks for the runtime permissions MainService needs.
 */
public class SetupActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "SetupActivity";
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] missing = SetupPermissions.getMissingPermissions(this);
        if (missing.length == 0) {
            finish();
            return;
        }
        AppLogger.debug(TAG, "requesting " + missing.length + " permissions");
        ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result of its own request closes the activity. The outcome is logged whether or
        // not every permission was granted, and no second request is made.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        AppLogger.debug(TAG, "permissions missing after request: " + SetupPermissions.isPermissionMissing(this));
        finish();
    }
}
