/*
 * Watches the system's input devices from start() to stop() and recognises the beaming device
 * because its name equals the peer's name exactly. When that device appears, its id is remembered
 * and a sink-connected BusEvent is posted on MessageBus. When the same id is removed, the id is
 * cleared and a sink-disconnected event is posted.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * The beaming service: the PC's keyboard and mouse reach the phone as an input device named after
 * the peer. Its arrival and removal are posted on the MessageBus as the beaming sink's state.
 */
public class InputService {
    private static final String TAG = "InputService";

    private static final String ACTION_SINK_CONNECTED = "com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED";
    private static final String ACTION_SINK_DISCONNECTED = "com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED";

    private final Context context;
    private final byte[] key;
    private final String peerName;
    /**
     * -1 marks that no sink has been seen; it is reset on removal and by stop().
     */
    private int sinkDeviceId = -1;

    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice device = getInputManager().getInputDevice(deviceId);
            // The match is exact and case-sensitive. A device with another name is ignored, as is
            // one already gone by lookup time, when getInputDevice returns null.
            if (device != null && peerName.equals(device.getName())) {
                sinkDeviceId = deviceId;
                post(ACTION_SINK_CONNECTED);
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // Only the remembered device posts the disconnect event, so other keyboards or mice
            // coming and going post nothing.
            if (deviceId == sinkDeviceId) {
                sinkDeviceId = -1;
                post(ACTION_SINK_DISCONNECTED);
            }
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };

    public InputService(Context context, byte[] key, String peerName) {
        this.context = context;
        this.key = key;
        this.peerName = peerName;
    }

    public void start() {
        AppLogger.debug(TAG, "start: watching input devices for " + peerName);
        // A null handler delivers callbacks on the calling thread's looper, so start() must be
        // called from a thread that has one.
        getInputManager().registerInputDeviceListener(deviceListener, null);
    }

    public void stop() {
        AppLogger.debug(TAG, "stop");
        getInputManager().unregisterInputDeviceListener(deviceListener);
        // Cleared after unregistering so a later start() begins with no sink. No disconnected
        // event is posted here.
        sinkDeviceId = -1;
    }

    private InputManager getInputManager() {
        // Fetched from the context on each call rather than held in a field.
        return (InputManager) context.getSystemService(Context.INPUT_SERVICE);
    }

    private void post(String action) {
        AppLogger.debug(TAG, "post: " + action);
        BusEvent event = new BusEvent();
        // Each event carries only its action string, set together with the context.
        event.init(context, action);
        MessageBus.getInstance().post(event);
    }
}
