package com.taldevo.bluephone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.taldevo.AppLogger;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;

/**
 * Posts the cellular service state (in service, out of service, emergency only, power off) on the
 * MessageBus whenever it changes.
 */
public class TelephonyBridge {
    private static final String TAG = "TelephonyBridge";

    public static final String ACTION_SERVICE_STATE = "com.taldevo.bluephone.action.SERVICE_STATE";
    public static final String EXTRA_STATE = "com.taldevo.bluephone.extra.STATE";

    private final Context context;

    private final PhoneStateListener serviceStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            AppLogger.debug(TAG, "service state " + serviceState.getState());
            BusEvent event = new BusEvent();
            event.init(context, ACTION_SERVICE_STATE);
            MessageBus.getInstance().post(event.putExtra(EXTRA_STATE, String.valueOf(serviceState.getState())));
        }
    };

    public TelephonyBridge(Context context) {
        this.context = context;
    }

    public void start() {
        getTelephonyManager().listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void stop() {
        getTelephonyManager().listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
