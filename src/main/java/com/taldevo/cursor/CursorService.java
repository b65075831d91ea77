package com.taldevo.cursor;

import android.content.Context;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * The cursor drawn for the PC's pointer. The connection's end hides it, told on the MessageBus.
 */
public class CursorService {
    private static final String TAG = "CursorService";

    public static final String ACTION_CURSOR_HIDDEN = "com.taldevo.bluephone.action.CURSOR_HIDDEN";

    private final Context context;

    public CursorService(Context context) {
        this.context = context;
    }

    public void stop() {
        AppLogger.debug(TAG, "stop: hiding the cursor");
        BusEvent event = new BusEvent();
        event.init(context, ACTION_CURSOR_HIDDEN);
        MessageBus.getInstance().post(event);
    }
}
