package com.taldevo.common.services.bus;

import com.taldevo.utils.PermissionUtils;

/**
 * Delivers each event as a broadcast of its action, kept inside the app by its package and the
 * app's own permission.
 */
public class MessageBus {
    private static final MessageBus instance = new MessageBus();

    public static MessageBus getInstance() {
        return instance;
    }

    public void post(BusEvent event) {
        event.getContext().sendBroadcast(event.getIntent(),
                PermissionUtils.getBroadcastPermission(event.getContext()));
    }
}
