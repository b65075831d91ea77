package com.taldevo.bluephone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.cursor.CursorService;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.dialer.ExternalDialerService;
import com.taldevo.services.language.LanguageSwitchTipService;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.swig.services.AndroidExternalDialersServer;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The per-connection services hand what they hear to the PC while connected, and stop with the link. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void servicesHandOnWhileConnectedOnly() throws Exception {
        PcLink pc = new PcLink(app, false);
        ServiceController<MainService> service = PcLink.waitFor(app, PcLink.ADDRESS);
        pc.connect();
        PcLink.idleUntil(PcLink::connected);
        ServiceManager services = ServiceManager.getInstance();
        AndroidNotificationServer notifications = ReflectionHelpers.getField(services.get(LanguageSwitchTipService.class), "notificationServer");
        AndroidExternalDialersServer dialers = ReflectionHelpers.getField(services.get(ExternalDialerService.class), "dialersServer");
        ConnectivityRmiServer rmi = services.get(ConnectivityRmiServer.class);
        assertEquals(List.of("reportState(connected, true)"), rmi.getCalls());
        assertEquals(1, notifications.getCalls().size());
        assertTrue(notifications.getCalls().get(0).startsWith("setNotificationOptions(true, "));

        phoneEvents();
        assertEquals(List.of("setClipboardText(hello)", "setRingerMode(0)", "showTip(Desk PC, "
                        + app.getString(R.string.legacy_android_language_switch_tip) + ")",
                "setInputMethod(ime.Id)", "onSmsReceived(+100, hi)"),
                notifications.getCalls().subList(1, 6));
        assertEquals(List.of("onOutgoingCall(+200)"), dialers.getCalls());
        assertEquals(2, rmi.getCalls().size());
        assertTrue(rmi.getCalls().get(1).startsWith("reportState(orientation, "));
        assertEquals(List.of("50"), busExtras(BatteryBridge.ACTION_BATTERY_LEVEL, BatteryBridge.EXTRA_LEVEL));
        assertTrue(busExtras(CursorService.ACTION_CURSOR_HIDDEN, null).isEmpty());

        MainService.getLocalBinder2().requestDisconnect();
        PcLink.idleUntil(() -> !PcLink.connected());
        phoneEvents();
        assertEquals(6, notifications.getCalls().size());
        assertEquals(1, dialers.getCalls().size());
        assertEquals(2, rmi.getCalls().size());
        assertEquals(1, busExtras(BatteryBridge.ACTION_BATTERY_LEVEL, BatteryBridge.EXTRA_LEVEL).size());
        assertEquals(1, busExtras(CursorService.ACTION_CURSOR_HIDDEN, null).size());
        service.destroy();
    }

    private void phoneEvents() throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "hello"));
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED).putExtra("input_method_id", "ime.Id"));
        app.sendBroadcast(new Intent(AppIntentActions.Actions.SMS_BROADCAST_ACTION)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "+100").putExtra(Intent.EXTRA_TEXT, "hi"),
                PermissionUtils.getBroadcastPermission(app));
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+200"));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 10));
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        PcLink.idleUntil(() -> true);
    }

    private List<String> busExtras(String action, String extra) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .map(i -> String.valueOf(i.getStringExtra(extra))).toList();
    }
}
