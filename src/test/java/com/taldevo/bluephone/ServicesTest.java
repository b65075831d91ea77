/*
 * Takes one connection through its whole life and checks the per-connection services through the
 * calls recorded on their server objects. Once connected, the test fires a batch of phone events
 * and expects each one to reach the matching server, in event order. It then disconnects, fires
 * the same batch again and expects no new calls. The notification server comes from
 * LanguageSwitchTipService, the dialer server from ExternalDialerService, and the connectivity
 * server is registered directly; each exposes getCalls as a list of call strings. A cursor-hidden
 * broadcast is expected only once the link has stopped.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.cursor.CursorService;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.dialer.ExternalDialerService;
import com.taldevo.services.language.LanguageSwitchTipService;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.swig.services.AndroidExternalDialersServer;
import com.taldevo.swig.services.AndroidNotificationServer;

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
        // False is the disconnect-confirmation flag stored with the peer.
        PcLink pc = new PcLink(app, false);
        ServiceController<MainService> service = PcLink.waitFor(app, PcLink.ADDRESS);
        pc.connect();
        PcLink.idleUntil(PcLink::connected);
        ServiceManager services = ServiceManager.getInstance();
        // Both servers are private fields of their services and are read by reflection once the
        // connection is up.
        AndroidNotificationServer notifications = ReflectionHelpers.getField(services.get(LanguageSwitchTipService.class), "notificationServer");
        AndroidExternalDialersServer dialers = ReflectionHelpers.getField(services.get(ExternalDialerService.class), "dialersServer");
        ConnectivityRmiServer rmi = services.get(ConnectivityRmiServer.class);
        // Connecting must produce exactly one connectivity call and nothing else.
        assertEquals(List.of("reportState(connected, true)"), rmi.getCalls());
        assertEquals(1, notifications.getCalls().size());
        // Only the first argument of the single notification call is checked; the rest of the text
        // is left open.
        assertTrue(notifications.getCalls().get(0).startsWith("setNotificationOptions(true, "));

        phoneEvents();
        // subList(1, 6) skips the initial setNotificationOptions call. The five calls follow the
        // order in phoneEvents: clipboard, ringer mode, locale change (a tip carrying the peer
        // name and the resource text), input method, then the SMS.
        assertEquals(List.of("setClipboardText(hello)", "setRingerMode(0)", "showTip(Desk PC, "
                        + app.getString(R.string.legacy_android_language_switch_tip) + ")",
                "setInputMethod(ime.Id)", "onSmsReceived(+100, hi)"),
                notifications.getCalls().subList(1, 6));
        assertEquals(List.of("onOutgoingCall(+200)"), dialers.getCalls());
        // Battery level 5 on scale 10 is reported as 50. The configuration change gives
        // orientation 1, the ringing broadcast gives RINGING, and STATE_IN_SERVICE arrives as 0,
        // last.
        assertEquals(List.of("reportState(battery_level, 50)", "reportState(orientation, 1)",
                "reportState(call_state, RINGING)", "reportState(audio_becoming_noisy, true)",
                "reportState(share_storage_mounted, true)", "reportState(service_state, 0)"),
                rmi.getCalls().subList(1, 7));
        // While connected, no cursor-hidden broadcast has been sent. The null extra turns every
        // match into "null", so only the count matters.
        assertTrue(busExtras(CursorService.ACTION_CURSOR_HIDDEN, null).isEmpty());

        MainService.getLocalBinder().requestDisconnect();
        PcLink.idleUntil(() -> !PcLink.connected());
        phoneEvents();
        // The counts stay at 1 + 5, 1 and 1 + 6, so nothing from the second batch was forwarded
        // after disconnect.
        assertEquals(6, notifications.getCalls().size());
        assertEquals(1, dialers.getCalls().size());
        assertEquals(7, rmi.getCalls().size());
        // Exactly one cursor-hidden broadcast is sent when the link stops.
        assertEquals(1, busExtras(CursorService.ACTION_CURSOR_HIDDEN, null).size());
        service.destroy();
    }

    /**
     * The events are fired in the same order as the expected call lists above; reordering them
     * would break those assertions.
     */
    private void phoneEvents() throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "hello"));
        // Ringer mode 0 shows up as setRingerMode(0).
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The id is read from the "input_method_id" extra and forwarded unchanged.
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED).putExtra("input_method_id", "ime.Id"));
        // SMS-DELIVER from +100, UCS-2 text "hi"
        byte[] pdu = {0, 4, 3, (byte) 0x91, 1, (byte) 0xF0, 0, 8, 0x62, 0x21, 0x61, (byte) 0x81, 0, 0, 0, 4, 0, 'h', 0, 'i'};
        // The raw pdu goes in the "pdus" extra with the 3gpp format, as the platform delivers
        // received SMS.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+200"));
        // A level and scale pair, not a percentage; the receiver turns 5 of 10 into 50.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 10));
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        // The condition is true at once, so this simply runs the main looper once, delivering
        // every broadcast above.
        PcLink.idleUntil(() -> true);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        // Service state is set through the TelephonyManager shadow instead of a broadcast, and
        // only after the broadcasts are delivered, which matches its last place in the expected
        // connectivity calls.
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(serviceState);
    }

    private List<String> busExtras(String action, String extra) {
        // Searches every broadcast the application has sent and keeps those with the action.
        // String.valueOf turns a missing extra into "null" rather than dropping it.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .map(i -> String.valueOf(i.getStringExtra(extra))).toList();
    }
}
