/*
 * Chains a reporting handler in front of whatever default uncaught-exception handler the process
 * already has. The crash is logged, sent to ErrorReporting's logger, then passed on to the earlier
 * handler.
 */
package com.taldevo.bluephone.reporting.crash.handler.setup;

import android.content.Context;

import com.taldevo.AppLogger;
import com.taldevo.bluephone.ErrorReporting;

public class CrashHandlerInstaller {
    private static final String TAG = "CrashHandlerInstaller";

    /**
     * Wraps the current default handler once; a repeat call finds its own handler in place and
     * returns.
     */
    public static synchronized void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This check keeps a second install from wrapping the reporter around itself and reporting
        // each crash twice.
        if (current instanceof ReportingHandler) {
            return;
        }
        AppLogger.debug(TAG, "install");
        Thread.setDefaultUncaughtExceptionHandler(new ReportingHandler(current));
    }

    private static class ReportingHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        ReportingHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            AppLogger.error(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
            // The logger takes an Exception, so an Error such as OutOfMemoryError is wrapped in a
            // RuntimeException with the Error as its cause.
            Exception exception = throwable instanceof Exception
                    ? (Exception) throwable : new RuntimeException(throwable);
            new ErrorReporting.ErrorReportingLogger().log(exception);

            // With no earlier handler, the crash stops here after being reported.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
