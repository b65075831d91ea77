package com.taldevo.bluephone.setup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.bluephone.MainService;

/**
 * Asks for the runtime permissions MainService needs; once granted, waits again for a stored PC
 * that is still connected.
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
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        if (SetupPermissions.isPermissionMissing(this)) {
            AppLogger.debug(TAG, "permissions still missing");
            Toast.makeText(this, getString(R.string.setup_permissions_missing, getString(R.string.app_name)),
                    Toast.LENGTH_LONG).show();
        } else {
            BluetoothDevice device = MainService.findConnectedDevice(this);
            if (device != null) {
                AppLogger.debug(TAG, "permissions granted, waiting for " + device.getAddress());
                MainService.startWaitingForConnection(this, device);
            }
        }
        finish();
    }
}
