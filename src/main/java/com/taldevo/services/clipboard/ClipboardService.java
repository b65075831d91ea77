/*
 * Between start() and stop(), one listener sits on the system clipboard. On each primary-clip
 * change it takes the first item, turns it into text and sends it to the PC through the
 * notification server.
 */
package com.taldevo.services.clipboard;

import android.content.ClipboardManager;
import android.content.Context;

import com.taldevo.AppLogger;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Hands the text of each new clip on the phone's clipboard to the PC.
 */
public class ClipboardService {
    private static final String TAG = "ClipboardService";

    private final Context context;
    private final AndroidNotificationServer notificationServer;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // coerceToText also yields text for non-text clips, such as a URI or intent
                    // item, so the PC still gets a string.
                    CharSequence text = getClipboardManager().getPrimaryClip().getItemAt(0).coerceToText(context);
                    AppLogger.debug(TAG, "clip changed, " + text.length() + " chars");
                    notificationServer.setClipboardText(text.toString());
                }
            };

    public ClipboardService(Context context, AndroidNotificationServer notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
    }

    public void start() {
        getClipboardManager().addPrimaryClipChangedListener(clipListener);
    }

    /**
     * Removal matches the listener object that start() added, which is held in a final field so
     * the same instance is passed both times.
     */
    public void stop() {
        getClipboardManager().removePrimaryClipChangedListener(clipListener);
    }

    private ClipboardManager getClipboardManager() {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
