package com.taldevo.bluephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.taldevo.alienware.mobileconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example: Robolectric hosts the app, this class plays the PC over Bluetooth.
 * Run it with: mvn -B -ntp -q test -Dtest=StartExample 2>/dev/null
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PcLink pc = new PcLink(app, false);

        // The PC's Bluetooth link comes up: the app's own receiver asks for MainService.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pc.device));
        PcLink.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        System.out.println("Notification: " + PcLink.notificationText(service.get()));

        pc.connect();
        PcLink.idleUntil(PcLink::connected);
        System.out.println("Notification: " + PcLink.notificationText(service.get()));
        System.out.println("Main screen: " + ((TextView) main.get().findViewById(R.id.status_text)).getText());
        service.destroy();
    }
}
