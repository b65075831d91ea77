package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * Shared files are saved to external storage. Posts on the MessageBus whether that storage is
 * mounted whenever it is mounted or unmounted.
 */
public class ShareBridge {
    private static final String TAG = "ShareBridge";

    public static final String ACTION_SHARE_STORAGE = "com.taldevo.bluephone.action.SHARE_STORAGE";
    public static final String EXTRA_MOUNTED = "com.taldevo.bluephone.extra.MOUNTED";

    private final Context context;

    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
            AppLogger.debug(TAG, "share storage mounted=" + mounted);
            BusEvent event = new BusEvent();
            event.init(context, ACTION_SHARE_STORAGE);
            MessageBus.getInstance().post(event.putExtra(EXTRA_MOUNTED, String.valueOf(mounted)));
        }
    };

    public ShareBridge(Context context) {
        this.context = context;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        context.registerReceiver(storageReceiver, filter);
    }

    public void stop() {
        context.unregisterReceiver(storageReceiver);
    }
}
