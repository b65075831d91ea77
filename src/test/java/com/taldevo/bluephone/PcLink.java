/*
 * Builds the Robolectric setup that a connection test needs. It empties the service locator's
 * registry, grants phone permissions and stores a paired peer record in preferences. It also
 * creates a bonded, connected shadow Bluetooth device, which the enabled adapter reports. Tests
 * then start MainService waiting for that address with waitFor, make the peer connect with
 * connect, and poll idleUntil until connected reports the binder as connected. connect finds the
 * ConnectivityService in the locator that the constructor just emptied, so the tests call it only
 * after waitFor has started the service.
 */
package com.taldevo.bluephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.taldevo.locator.ServiceManager;
import com.taldevo.services.connectivity.ConnectivityService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

/** Plays the host's and the PC's part: a paired peer, its ACL link and its RFCOMM connection. */
class PcLink {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "Desk PC";

    final BluetoothDevice device;

    PcLink(Context context, boolean showDisconnectConfirmation) {
        // ServiceManager is a singleton that outlives each test, so its private services map is
        // emptied by reflection. Without this, services registered by an earlier test would be
        // handed to this one.
        ReflectionHelpers.<java.util.Map<?, ?>>getField(ServiceManager.getInstance(), "services").clear();
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECEIVE_SMS);
        // The peer is stored before any service starts, with a fixed four-byte key and the
        // caller's disconnect-confirmation flag.
        storePeer(context, ADDRESS, NAME, new byte[]{1, 2, 3, 4}, showDisconnectConfirmation);
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        // Bonded and connected together make the shadow device look like an already paired peer
        // with a live link.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setConnected(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on and reports this device as its only bonded one.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Stores a peer as pairing does: one JSON record per address in the "peers" preferences. */
    static void storePeer(Context context, String address, String name, byte[] key, boolean confirm) {
        // The key is Base64 without line breaks, and the flag is written as a bare JSON boolean.
        // For example, ("Desk PC", {1,2,3,4}, false) gives {"name":"Desk
        // PC","key":"AQIDBA==","showDisconnectConfirmation":false}.
        String record = "{\"name\":\"" + name + "\",\"key\":\"" + Base64.encodeToString(key, Base64.NO_WRAP)
                + "\",\"showDisconnectConfirmation\":" + confirm + "}";
        // commit writes synchronously, so the record can be read as soon as this returns.
        context.getSharedPreferences("peers", Context.MODE_PRIVATE).edit().putString(address, record).commit();
    }

    static ServiceController<MainService> waitFor(Context context, String address) {
        Intent intent = new Intent(context, MainService.class)
                .setAction(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, address);
        // create runs onCreate, and startCommand(0, 1) delivers the intent once with no flags and
        // start id 1. The controller is returned so the test can destroy the service at the end.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** The PC connects to the socket the app listens on; returns the PC's end of the link. */
    BluetoothSocket connect() {
        ConnectivityService connectivity = ServiceManager.getInstance().get(ConnectivityService.class);
        // The acceptor and its serverSocket are private fields reached by reflection. The service
        // must therefore have set up its listener already.
        Object acceptor = ReflectionHelpers.getField(connectivity, "acceptor");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptor, "serverSocket");
        // The shadow server socket queues an incoming connection from this device and returns the
        // client side of it.
        return shadowOf(serverSocket).deviceConnected(device);
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Runs at most 500 rounds. Each round runs what is queued on the main looper, checks the
        // condition, then sleeps 10 ms so other threads can progress. That gives about five
        // seconds of sleeping before the AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    static boolean connected() {
        MainService.LocalBinder binder = MainService.getLocalBinder();
        // A null binder counts as not connected.
        return binder != null && binder.isAppConnected();
    }

    /** The foreground notification's text, as last posted under its id. */
    static String notificationText(MainService service) {
        // The notification posted under the fixed id is preferred; if none is posted there, the
        // service's last foreground notification is used.
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0xDEADBEAF);
        if (notification == null) {
            notification = shadowOf(service).getLastForegroundNotification();
        }
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
