/*
 * Robolectric tests that drive MainService through a simulated Bluetooth link from a PC. The
 * PcLink helper starts the wait, connects a socket and runs the looper until the link is up. The
 * tests cover the notification text and wake lock while waiting and while connected, and the
 * return to waiting after the PC closes the link. They also cover the conditions that make the
 * service stop itself, disconnecting with and without a confirmation dialog, ACL connect and
 * disconnect broadcasts, MainActivity's status, and the companion launch. tearDown destroys
 * whichever service controller a test stored last in the service field.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.bluephone.setup.SetupActivity;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.analytics.AnalyticsConfig;
import com.taldevo.services.connectivity.ConnectivityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/** Jobs 1 to 5: waiting, connecting, disconnecting, stopping, app start and companion launch. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Application app;
    private PcLink pc;
    private ServiceController<MainService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pc = new PcLink(app, false);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Starts the service waiting for PcLink.ADDRESS, opens the socket from the PC side, and runs
     * the looper until PcLink reports a connection. The returned socket lets a test read what the
     * phone wrote or close the PC's end.
     */
    private BluetoothSocket connect() throws Exception {
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        BluetoothSocket link = pc.connect();
        PcLink.idleUntil(PcLink::connected);
        return link;
    }

    /**
     * Walks the recorded broadcasts from newest to oldest, so it returns the latest
     * connection-state change, or null if none was sent.
     */
    private Intent lastStateBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (MainService.ACTION_CONNECTION_STATE_CHANGED.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void connectsThenWaitsAgainWhenThePcDropsTheLink() throws Exception {
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        assertEquals("Connecting to Desk PC", PcLink.notificationText(service.get()));
        // The wake lock is held while waiting, released once connected, and held again after the
        // link drops.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        BluetoothSocket link = pc.connect();
        PcLink.idleUntil(PcLink::connected);
        assertEquals("Connected to Desk PC", PcLink.notificationText(service.get()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(lastStateBroadcast().getBooleanExtra(MainService.EXTRA_CONNECTED, false));
        assertTrue(ServiceManager.getInstance().get(AnalyticsConfig.class).getLoggedEvents().contains("android_app_connected"));
        // Only the start of the first line the phone writes on the socket is fixed; whatever
        // follows the last semicolon is not checked.
        String greeting = new BufferedReader(new InputStreamReader(shadowOf(link).getOutputStreamSink())).readLine();
        assertTrue(greeting, greeting.startsWith("bluephone;001122334455;4;"));

        ConnectivityService first = ServiceManager.getInstance().get(ConnectivityService.class);
        // Closing the feeder ends the phone's input stream, as when the PC drops the link. A new
        // ConnectivityService instance in the ServiceManager shows that waiting has started again.
        shadowOf(link).getInputStreamFeeder().close();
        PcLink.idleUntil(() -> ServiceManager.getInstance().get(ConnectivityService.class) != first);
        assertFalse(PcLink.connected());
        assertFalse(lastStateBroadcast().getBooleanExtra(MainService.EXTRA_CONNECTED, true));
        assertEquals("Connecting to Desk PC", PcLink.notificationText(service.get()));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startErrorsStopTheService() {
        // Waiting for an address other than PcLink's own makes the service stop itself at once.
        service = PcLink.waitFor(app, "66:77:88:99:AA:BB");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service = PcLink.waitFor(app, PcLink.ADDRESS);
        // Waiting for the right PC while no one connects for two minutes also ends with the
        // service stopping itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Without RECEIVE_SMS, the service stops and opens SetupActivity instead.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECEIVE_SMS);
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(SetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        service = Robolectric.buildService(MainService.class, new Intent(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, PcLink.ADDRESS)).create();
        // The component is disabled between create and startCommand. The start request then sees
        // it disabled, stops, and sends the user to ServiceRestrictedActivity.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, MainService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ServiceRestrictedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatedRequestsKeepOrResetTheSession() throws Exception {
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        ConnectivityService waiting = ServiceManager.getInstance().get(ConnectivityService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // A repeated wait request for the same address, 90 s in, keeps the service running past
        // the two minutes that stopped it above (180 s in all). The same ConnectivityService stays
        // in place.
        service.withIntent(new Intent(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, PcLink.ADDRESS)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertSame(waiting, ServiceManager.getInstance().get(ConnectivityService.class));

        pc.connect();
        PcLink.idleUntil(PcLink::connected);
        // While connected, a wait request for a different stored PC is ignored, and the peer
        // address stays PcLink.ADDRESS.
        PcLink.storePeer(app, "66:77:88:99:AA:BB", "Other PC", new byte[]{9}, false);
        service.withIntent(new Intent(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, "66:77:88:99:AA:BB")).startCommand(0, 3);
        assertEquals(PcLink.ADDRESS, MainService.getLocalBinder().getPeerAddress());

        // Storing the same PC again with different bytes and asking again ends the current link
        // and puts a new ConnectivityService in place.
        PcLink.storePeer(app, PcLink.ADDRESS, PcLink.NAME, new byte[]{5, 6}, false);
        service.withIntent(new Intent(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, PcLink.ADDRESS)).startCommand(0, 4);
        assertFalse(PcLink.connected());
        assertNotSame(waiting, ServiceManager.getInstance().get(ConnectivityService.class));
    }

    @Test
    public void disconnectActionAsksFirstWhenThePeerWantsConfirmation() throws Exception {
        // The final true stores the peer as wanting confirmation, so ACTION_DISCONNECT opens
        // DisconnectionConfirmationDialogActivity and leaves the link up until the user answers.
        PcLink.storePeer(app, PcLink.ADDRESS, PcLink.NAME, new byte[]{1, 2, 3, 4}, true);
        connect();
        app.sendBroadcast(new Intent(MainService.ACTION_DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DisconnectionConfirmationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(PcLink.connected());

        Robolectric.buildActivity(DisconnectionConfirmationDialogActivity.class, dialog).setup();
        // Pressing the positive button disconnects and logs the disconnect event with source
        // phone.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .clickOn(android.R.id.button1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PcLink.connected());
        assertEquals("android_app_disconnected {source=phone}", lastEvent());
    }

    @Test
    public void disconnectActionDisconnectsAtOnceWithoutConfirmation() throws Exception {
        connect();
        app.sendBroadcast(new Intent(MainService.ACTION_DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PcLink.connected());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void disconnectActionDisconnectsAtOnceForAForgottenPeer() throws Exception {
        connect();
        // Once the stored peers are cleared, no confirmation setting can be found, so the
        // disconnect happens at once.
        app.getSharedPreferences("peers", Context.MODE_PRIVATE).edit().clear().commit();
        app.sendBroadcast(new Intent(MainService.ACTION_DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PcLink.connected());
    }

    private String lastEvent() {
        List<String> events = ServiceManager.getInstance().get(AnalyticsConfig.class).getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void connectionWatcherStopsOnceOnAclDisconnect() throws Exception {
        connect();
        // An ACL disconnect from the connected PC removes exactly one registered receiver. The
        // later explicit stop of ConnectionWatcher must not fail on that already removed receiver,
        // and it leaves the link connected.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pc.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        ServiceManager.getInstance().get(ConnectionWatcher.class).stop();
        assertTrue(PcLink.connected());
    }

    @Test
    public void stopRequestsAndRestartsEndOrResumeTheService() throws Exception {
        connect();
        // CloseButtonListener does not stop the service itself. It starts the service with
        // ACTION_STOP, and handling that request stops the service, ends the link and releases the
        // wake lock.
        new MainService.CloseButtonListener().onReceive(app, new Intent());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(MainService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(PcLink.connected());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A restart with a null intent resumes waiting while the PC's device still reports a
        // connection. Once the device reports no connection, the service stops itself instead.
        service = Robolectric.buildService(MainService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();

        shadowOf(pc.device).setConnected(false);
        service = Robolectric.buildService(MainService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // ACTION_CRASH makes a receiver throw on the main looper, and the exception surfaces as a
        // RuntimeException from idle.
        assertThrows(RuntimeException.class, () -> {
            app.sendBroadcast(new Intent(MainService.ACTION_CRASH));
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void aclEventsStartAndStopTheServiceAndMainActivityShowsTheLink() throws Exception {
        // An ACL connect from the stored PC starts the service waiting for its address, while one
        // from a device at another address starts nothing. An ACL disconnect from the PC sends
        // ACTION_STOP.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pc.device));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.ACTION_WAIT_FOR_CONNECTION, started.getAction());
        assertEquals(PcLink.ADDRESS, started.getStringExtra(MainService.EXTRA_PEER_BT_ADDRESS));

        BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pc.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        // MainActivity's status text follows the link. Its disconnect button ends the link and
        // switches the text to not_connected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = main.findViewById(R.id.status_text);
        assertTrue(status.getText().toString().startsWith("Connected to Desk PC"));
        ((Button) main.findViewById(R.id.disconnect_button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PcLink.connected());
        assertEquals(app.getString(R.string.not_connected), status.getText().toString());
    }

    @Test
    public void aclDisconnectOfAnotherStoredPcKeepsTheLink() throws Exception {
        connect();
        // When a second stored PC drops its ACL link, no service request is sent and the current
        // link stays up.
        PcLink.storePeer(app, "66:77:88:99:AA:BB", "Laptop", new byte[]{5, 6, 7, 8}, false);
        shadowOf(app).clearStartedServices();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PcLink.connected());
    }

    @Test
    public void companionLaunchOpensTheActivityOrPostsANotification() {
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        // The app is ranked as a foreground service, below IMPORTANCE_FOREGROUND, so the companion
        // launch posts a notification instead of opening an activity.
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        process.processName = app.getPackageName();
        process.pid = android.os.Process.myPid();
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.Collections.singletonList(process));
        Intent launch = new Intent(MainService.ACTION_LAUNCH_COMPANION).putExtra(MainService.EXTRA_PEER_BT_ADDRESS, PcLink.ADDRESS);
        service.withIntent(launch).startCommand(0, 2);
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        assertEquals(app.getString(R.string.notification_companion),
                shadowOf(manager).getNotification(0xBAADF00D).extras.getString(android.app.Notification.EXTRA_TEXT));

        // The shadow holds this same process object, so raising its importance here takes effect
        // without setting the list again. Now the launch starts CompanionActivity with the PC's
        // address.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        service.withIntent(launch).startCommand(0, 3);
        Intent companion = shadowOf(app).getNextStartedActivity();
        assertEquals(CompanionActivity.class.getName(), companion.getComponent().getClassName());
        assertEquals(PcLink.ADDRESS, companion.getStringExtra("com.taldevo.bluephone.extra.EXTRA_MAC_ADDRESS"));
    }
}
