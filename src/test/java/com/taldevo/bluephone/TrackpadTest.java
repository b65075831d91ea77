/*
 * Drives MainActivity's trackpad through a whole session and checks what reaches the PC's pointer
 * server. The activity starts unconnected, the PC side connects through the PcLink helpers, and
 * the pointer server reports a connected pointer. Synthetic touch events are then dispatched to
 * the trackpad view: a drag must yield one moveBy, a tap without movement must yield a down and an
 * up, and a two-finger gesture must yield nothing. At the end the activity is destroyed before the
 * pointer reports itself disconnected.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.swig.services.PointerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 10: MainActivity's trackpad moves and clicks the PC's pointer and shows its state. */
@RunWith(RobolectricTestRunner.class)
public class TrackpadTest {

    @Test
    public void trackpadDrivesPcPointer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PcLink pc = new PcLink(app, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = main.get().findViewById(R.id.status_text);
        assertEquals(app.getString(R.string.not_connected), status.getText().toString());

        ServiceController<MainService> service = PcLink.waitFor(app, PcLink.ADDRESS);
        pc.connect();
        PcLink.idleUntil(PcLink::connected);
        assertEquals("Connected to Desk PC\n" + app.getString(R.string.pointer_not_connected), status.getText().toString());

        // The server is read by reflection from PointerService's private pointerServer field, so
        // the test watches the same object the app sends its pointer commands to.
        PointerServer server = ReflectionHelpers.getField(ServiceManager.getInstance().get(PointerService.class), "pointerServer");
        server.reportPointerState(true);
        PcLink.idleUntil(() -> status.getText().toString().endsWith(app.getString(R.string.pointer_connected)));

        View trackpad = main.get().findViewById(R.id.trackpad);
        touch(trackpad, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(trackpad, MotionEvent.ACTION_MOVE, 50, 150, 130);
        touch(trackpad, MotionEvent.ACTION_UP, 100, 150, 130);
        PcLink.idleUntil(() -> !server.getCalls().isEmpty());
        // After the first call shows up, this pause gives any further moveBy calls time to arrive
        // before the count of exactly one is checked.
        Thread.sleep(100);
        List<String> calls = server.getCalls();
        assertEquals(1, calls.size());
        // Keeps only digits, commas and minus signs, so "moveBy(50, 30)" becomes "50,30" and
        // splits into the two deltas; the finger moved 50 right and 30 down, and the assertion
        // accepts those or larger values.
        String[] delta = calls.get(0).replaceAll("[^0-9,-]", "").split(",");
        assertTrue(calls.get(0), calls.get(0).startsWith("moveBy(")
                && Integer.parseInt(delta[0]) >= 50 && Integer.parseInt(delta[1]) >= 30);

        touch(trackpad, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(trackpad, MotionEvent.ACTION_UP, 0, 100, 100);
        // A tap adds two calls to the earlier moveBy, hence the wait for three.
        PcLink.idleUntil(() -> server.getCalls().size() == 3);
        assertEquals(List.of("injectMouseDown()", "injectMouseUp()"), server.getCalls().subList(1, 3));

        fingers(trackpad, MotionEvent.ACTION_DOWN, 0, 100);
        // The action carries pointer index 1 in its index bits, so this reports the second finger,
        // at x 300, going down.
        fingers(trackpad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 300);
        fingers(trackpad, MotionEvent.ACTION_POINTER_UP, 20, 100, 300);
        fingers(trackpad, MotionEvent.ACTION_MOVE, 30, 305);
        Thread.sleep(100);
        // Still three calls: the two-finger sequence must send nothing to the PC.
        assertEquals(3, server.getCalls().size());

        main.pause().stop().destroy();
        server.reportPointerState(false);
        PcLink.idleUntil(() -> true);
        // The status view belongs to the destroyed activity, so it still shows the pointer as
        // connected after the disconnect report.
        assertTrue(status.getText().toString().endsWith(app.getString(R.string.pointer_connected)));
        service.destroy();
    }

    /** A touch event with one pointer per x, all at y 100. */
    private static void fingers(View view, int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Arguments after coords are metaState 0, buttonState 0, x and y precision 1, then device
        // id, edge flags, source and flags 0; each finger's pointer id is its index in xs.
        MotionEvent event = MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event returns to MotionEvent's pool here and must not be used afterwards.
        event.recycle();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
