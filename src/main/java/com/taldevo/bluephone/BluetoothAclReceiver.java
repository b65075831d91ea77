/*
 * Receives Bluetooth ACL connect and disconnect events and acts only on devices that MainService
 * reports as stored. On a connect from a bonded device it starts the service for that device. On a
 * disconnect it stops the service, but only if no other peer is connected.
 */
package com.taldevo.bluephone;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevo.AppLogger;

/**
 * A stored, bonded PC coming into Bluetooth range starts MainService; a stored PC leaving stops it,
 * unless the app is connected to another PC.
 */
public class BluetoothAclReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothAclReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // An event without a device extra has nothing to match against the stored PCs.
        if (device == null) {
            return;
        }
        AppLogger.debug(TAG, "onReceive: action=" + action + ", device=" + device.getAddress());

        if (!MainService.isDeviceStored(context, device)) {
            return;
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // A link coming up is not enough: only a device that is already bonded starts the
            // service.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                MainService.startServiceForDevice(context, device);
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            MainService.LocalBinder binder = MainService.getLocalBinder();
            // With no binder there is no known peer, and the address is null.
            String connectedAddress = binder != null ? binder.getPeerAddress() : null;
            // Null means the service is stopped unconditionally. Otherwise it is stopped only when
            // the departing device is the connected peer, so a second stored PC leaving range does
            // not end the current session.
            if (connectedAddress == null || connectedAddress.equals(device.getAddress())) {
                MainService.stopService(context);
            }
        }
    }
}
