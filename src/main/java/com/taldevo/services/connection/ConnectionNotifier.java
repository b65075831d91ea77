/*
 * A receiver registered between start() and stop() turns each connection-state broadcast from
 * MainService into a "connected" report of "true" or "false" to the RMI server.
 */
package com.taldevo.services.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.bluephone.MainService;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.utils.PermissionUtils;

/**
 * Tells the PC, through the RMI server, the app's connection state as MainService broadcasts it.
 */
public class ConnectionNotifier {
    private static final String TAG = "ConnectionNotifier";

    private final Context context;
    private final ConnectivityRmiServer rmiServer;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is reported as disconnected.
            boolean connected = intent.getBooleanExtra(MainService.EXTRA_CONNECTED, false);
            AppLogger.debug(TAG, "app connected=" + connected);
            rmiServer.reportState("connected", String.valueOf(connected));
        }
    };

    public ConnectionNotifier(Context context, ConnectivityRmiServer rmiServer) {
        this.context = context;
        this.rmiServer = rmiServer;
    }

    public void start() {
        // The permission argument means only senders holding the app's broadcast permission reach
        // the receiver. stop() must follow start(), because unregistering a receiver that was
        // never registered throws.
        context.registerReceiver(stateReceiver, new IntentFilter(MainService.ACTION_CONNECTION_STATE_CHANGED),
                PermissionUtils.getBroadcastPermission(context), null);
    }

    public void stop() {
        context.unregisterReceiver(stateReceiver);
    }
}
