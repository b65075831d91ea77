/*
 * Main screen, made of a status line, a Disconnect button and a trackpad view whose touches go to
 * a TrackpadTouchListener. refresh() brings all three in line with the bound MainService's state.
 * It runs on resume, on each connection-state broadcast while the screen is resumed, and whenever
 * the trackpad reports that its pointer link changed. While connected, the trackpad is given the
 * PointerService from ServiceManager; otherwise it is given null.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.utils.PermissionUtils;

/**
 * Shows the link state, offers Disconnect, and is the trackpad while connected.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private TextView statusText;
    private Button disconnectButton;
    private TrackpadTouchListener trackpadListener;

    /**
     * Registered only between onResume and onPause. Changes that happen while the screen is hidden
     * are picked up by the refresh in onResume instead.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "connection state changed");
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = (TextView) findViewById(R.id.status_text);
        disconnectButton = (Button) findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The binder is fetched at click time, not held. With no binder, the click does
                // nothing.
                MainService.LocalBinder binder = MainService.getLocalBinder();
                if (binder != null) {
                    binder.disconnect();
                }
            }
        });

        trackpadListener = new TrackpadTouchListener(this);
        // Pointer state changes come from the service's thread.
        trackpadListener.setStateListener(new TrackpadTouchListener.TouchStateListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                // refresh() updates views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        });
        findViewById(R.id.trackpad).setOnTouchListener(trackpadListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders holding the permission from PermissionUtils reach this receiver.
        // Registering here and unregistering in onPause keeps the pair balanced.
        registerReceiver(connectionStateReceiver,
                new IntentFilter(MainService.ACTION_CONNECTION_STATE_CHANGED),
                PermissionUtils.getBroadcastPermission(this),
                null);
        // Refreshing right after registering covers any change missed while the screen was paused.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        trackpadListener.release();
    }

    private void refresh() {
        MainService.LocalBinder binder = MainService.getLocalBinder();
        // Counts as connected only when a binder exists and it reports an app-level connection.
        boolean connected = binder != null && binder.isAppConnected();
        AppLogger.debug(TAG, "refresh: connected=" + connected);

        // Must come before the status text below, because isPointerConnected() is read from the
        // listener after it has been given the current service, or null.
        trackpadListener.setPointerService(
                connected ? ServiceManager.getInstance().get(PointerService.class) : null);

        if (connected) {
            // The first line names the peer; the second shows the pointer link, which is tracked
            // apart from the app connection.
            statusText.setText(getString(R.string.connected_to) + " " + binder.getPeerName() + "\n"
                    + getString(trackpadListener.isPointerConnected()
                    ? R.string.pointer_connected : R.string.pointer_not_connected));
        } else {
            statusText.setText(R.string.not_connected);
        }
        // Disconnect is usable only while connected.
        disconnectButton.setEnabled(connected);
    }
}
