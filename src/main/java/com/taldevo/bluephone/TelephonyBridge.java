/*
 * Registers one PhoneStateListener with the TelephonyManager between start() and stop(). Each
 * service-state change is sent as a "service_state" report whose value is the numeric ServiceState
 * state. The connectivity RMI server is looked up in ServiceManager on every change rather than
 * held.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Tells the PC the cellular service state (in service, out of service, emergency only, power off)
 * whenever it changes.
 */
public class TelephonyBridge {
    private static final String TAG = "TelephonyBridge";

    private final Context context;

    private final PhoneStateListener serviceStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            AppLogger.debug(TAG, "service state " + serviceState.getState());
            // The lookup happens on each callback, so the server must be registered in
            // ServiceManager before start() and stay registered until stop().
            ServiceManager.getInstance().get(ConnectivityRmiServer.class)
                    .reportState("service_state", String.valueOf(serviceState.getState()));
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
