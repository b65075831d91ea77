/*
 * Turns system Bluetooth broadcasts into three callbacks for one remote address: link up, link
 * down, and the adapter switching off. setListener() stores the listener and then registers the
 * receiver on the given handler's thread, so every callback runs there. stop() unregisters the
 * receiver and can be called any number of times.
 */
package com.taldevo.bluephone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.taldevo.AppLogger;

/**
 * Follows the Bluetooth ACL link to one address; the adapter turning off counts as the
 * connection lost.
 */
public class ConnectionWatcher {
    private static final String TAG = "ConnectionWatcher";

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onConnectionLost();
    }

    private final Context context;
    private final String address;
    /**
     * Assigned in setListener before the receiver is registered, so the receiver never runs with
     * it unset.
     */
    private Listener listener;
    /**
     * Guards stop() so that a repeated call, or a call before setListener, does not unregister
     * again, which would throw.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_OFF counts; turning on and the intermediate states are ignored. The
                // method returns right after because adapter events carry no device.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    listener.onConnectionLost();
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Addresses are compared ignoring case, so a stored address that differs from the
            // system's only in letter case still matches.
            if (device == null || !address.equalsIgnoreCase(device.getAddress())) {
                return;
            }
            AppLogger.debug(TAG, "onReceive: " + action + " " + address);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    };

    public ConnectionWatcher(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    public void setListener(Listener listener, Handler handler) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A null permission accepts any sender. The handler chooses the thread that runs
        // onReceive, and null means the main thread.
        context.registerReceiver(receiver, filter, null, handler);
        registered = true;
    }

    public void stop() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }
}
