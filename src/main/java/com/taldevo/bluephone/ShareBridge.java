/*
 * Between start() and stop(), listens for media mount and unmount broadcasts. It reports under
 * "share_storage_mounted" to the ConnectivityRmiServer whether the latest event was a mount.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Shared files are saved to external storage. Tells the PC whether that storage is mounted
 * whenever it is mounted or unmounted.
 */
public class ShareBridge {
    private static final String TAG = "ShareBridge";

    private final Context context;

    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only these two actions, so anything other than MEDIA_MOUNTED is an
            // unmount and reports false.
            boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
            AppLogger.debug(TAG, "share storage mounted=" + mounted);
            ServiceManager.getInstance().get(ConnectivityRmiServer.class)
                    .reportState("share_storage_mounted", String.valueOf(mounted));
        }
    };

    public ShareBridge(Context context) {
        this.context = context;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI for the volume. An IntentFilter with no data scheme
        // does not match intents that carry data, so without this line no event would arrive.
        filter.addDataScheme("file");
        context.registerReceiver(storageReceiver, filter);
    }

    public void stop() {
        // Must follow a matching start(), because unregistering twice throws.
        context.unregisterReceiver(storageReceiver);
    }
}
