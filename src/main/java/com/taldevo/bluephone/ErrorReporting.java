package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.services.analytics.AnalyticsConfig;
import com.taldevo.services.errorlog.ErrorLogSink;
import com.taldevo.swig.common.ExceptionHandler;
import com.taldevo.swig.common.StringCallback;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.UserBuilder;

// checks if error reporting should be enabled and initializes the error logging service
public class ErrorReporting {
    private static final String TAG = "ErrorReporting";

    /**
     * Events forwarded by ErrorReportingLogger are sent only while this flag is true. It is set
     * before the token and analytics checks below, so it can read true even when Sentry.init
     * was never reached. A repeat call with the same value then returns early.
     */
    private static boolean errorReportingEnabled = false;


    public static class ErrorReportingLogger implements ErrorLogSink {

        @Override
        public void log(String message) {
            // send to error reporting service if its enabled
            if (errorReportingEnabled) {
                Sentry.capture(message);
            }
        }

        @Override
        public void log(Exception e) {
            // send exception to error reporting service if enabled
            if (errorReportingEnabled) {
                Sentry.capture(e);
            }
        }
    }

    public static void init(Context context) {
        boolean enabled = AppPrefs.isErrorReportingEnabled(context);
        setErrorReportingEnabled(context, enabled);
    }

    public static void setErrorReportingEnabled(Context context, boolean enabled) {
        // An unchanged value returns at once, so the client is not re-initialized and the native
        // callback is not reconnected. A first init with false does nothing, and Sentry.close() is not
        // called.
        if (enabled == errorReportingEnabled) {
            return;
        }

        errorReportingEnabled = enabled;

        AppLogger.debug(TAG, "setErrorReportingEnabled: enabled=" + enabled);
        if (enabled) {
            String errorReportingToken = context.getResources().getString(R.string.cloud_error_reporting_token);
            // An empty token skips initialization and the native handler entirely.
            if (errorReportingToken.isEmpty()) {
                return;
            }

            if (!AnalyticsConfig.isEnabled()) {
                return;
            }

            AppLogger.debug(TAG, "Initializing error reporting");
            Sentry.init(errorReportingToken, new AndroidSentryClientFactory(context));
            SharedPreferences preferences = AppPrefs.getPreferences(context);
            String uniqueID = preferences.getString("unique_id", null);
            // unique_id may be absent, in which case null is passed as the user id.
            Sentry.getContext().setUser(new UserBuilder().setId(uniqueID).build());

            initNativeExceptionHandler();
        } else {
            Sentry.close();

            // Drops every native exception callback, so native errors stop reaching Sentry.
            ExceptionHandler.getInstance().getOnExceptionCaught().disconnect_all_slots();
        }
    }

    private static void initNativeExceptionHandler() {

        AppLogger.debug(TAG, "initNativeExceptionHandler");

        // Clearing before connecting leaves exactly one callback, however often enabling repeats.
        ExceptionHandler.getInstance().getOnExceptionCaught().disconnect_all_slots();
        ExceptionHandler.getInstance().getOnExceptionCaught().connect(new StringCallback() {
            @Override
            public void call(String exceptionText) {
                AppLogger.debug(TAG, "Reporting exception from native: " + exceptionText);
                Sentry.capture(exceptionText);
            }
        });
    }

}
