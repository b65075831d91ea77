/*
 * attach() keeps the server and registers a configuration-change receiver; each change sends the
 * current orientation as an "orientation" report. detach() unregisters the receiver before
 * dropping the server.
 */
package com.taldevo.services.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * While attached to an RMI server, tells the PC the phone's screen orientation whenever the
 * configuration changes.
 */
public class DeviceInfoService {
    private static final String TAG = "DeviceInfoService";

    private final Context context;
    private ConnectivityRmiServer rmiServer;

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is the Configuration orientation constant as a number, read from the
            // current resources rather than from the intent.
            int orientation = context.getResources().getConfiguration().orientation;
            AppLogger.debug(TAG, "orientation " + orientation);
            rmiServer.reportState("orientation", String.valueOf(orientation));
        }
    };

    public DeviceInfoService(Context context) {
        this.context = context;
    }

    public void attach(ConnectivityRmiServer rmiServer) {
        this.rmiServer = rmiServer;
        context.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    public void detach() {
        // Unregistering first means no further broadcast is delivered once rmiServer is null.
        // detach() must follow attach().
        context.unregisterReceiver(configReceiver);
        rmiServer = null;
    }
}
