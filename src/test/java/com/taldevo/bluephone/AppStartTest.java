/*
 * Robolectric tests of three start-up behaviours. The first is the prompt to show the on-screen
 * keyboard when a hardware QWERTY keyboard appears. The second is error reporting through Sentry,
 * which must send events only while enabled. The third is the analytics config built from the
 * stored unique id and a force-disable flag. setUp turns reporting off and saves the default
 * uncaught-exception handler. tearDown turns reporting off again and restores that handler,
 * because the reporting test replaces it and installs crash handlers that would otherwise carry
 * into later tests.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.taldevo.bluephone.reporting.crash.handler.setup.CrashHandlerInstaller;
import com.taldevo.services.analytics.AnalyticsConfig;
import com.taldevo.services.errorlog.ErrorLogSink;
import com.taldevo.swig.common.ExceptionHandler;

import io.sentry.Sentry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 11-13, as the app starts them: keyboard prompt, error reporting, analytics config. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;
    private SharedPreferences prefs;
    private ContentResolver resolver;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getPreferences(app);
        resolver = app.getContentResolver();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        ErrorReporting.setErrorReportingEnabled(app, false);
    }

    @After
    public void tearDown() {
        ErrorReporting.setErrorReportingEnabled(app, false);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void qwertyKeyboardPromptsOnceAfterASecond() {
        // No prompt may start when the system already shows the IME alongside a hardware keyboard,
        // nor, just below, when the device has no keys, even after 2000 ms.
        Settings.Secure.putInt(resolver, "show_ime_with_hard_keyboard", 1);
        RuntimeEnvironment.setQualifiers("+qwerty");
        assertNull(configurationChanged(2000));
        Settings.Secure.putInt(resolver, "show_ime_with_hard_keyboard", 0);
        RuntimeEnvironment.setQualifiers("+nokeys");
        assertNull(configurationChanged(2000));

        // With the setting off and a QWERTY keyboard, nothing has started after 999 ms, but one
        // more millisecond starts the prompt. The following 2000 ms change shows that the prompt
        // is not repeated.
        RuntimeEnvironment.setQualifiers("+qwerty");
        assertNull(configurationChanged(999));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(SoftKeyboardEnablingActivity.class.getName(), prompt.getComponent().getClassName());
        assertNull(configurationChanged(2000));

        // The prompt activity opens the hard-keyboard settings and finishes itself straight away.
        SoftKeyboardEnablingActivity activity = Robolectric.buildActivity(SoftKeyboardEnablingActivity.class, prompt).setup().get();
        assertEquals(Settings.ACTION_HARD_KEYBOARD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * Broadcasts a configuration change, advances the main looper's clock by millis so that
     * delayed tasks run, and returns the next started activity, or null if none started.
     */
    private Intent configurationChanged(int millis) {
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void errorReportingSendsOnlyWhileEnabled() {
        prefs.edit().putBoolean("error_reporting_enabled", true).commit();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        ErrorReporting.init(app);
        assertTrue(Sentry.isInitialized());
        assertEquals(prefs.getString("unique_id", null), Sentry.getContext().getUser().getId());
        ErrorReporting.setErrorReportingEnabled(app, false);
        // Repeated enable and init calls, and the double install below, must not duplicate
        // anything. The list checked further down expects each message exactly once.
        ErrorReporting.setErrorReportingEnabled(app, true);
        ErrorReporting.setErrorReportingEnabled(app, true);
        ErrorReporting.init(app);

        List<String> sent = new ArrayList<>();
        // add returns true, so "&& false" makes the callback return false: each message is
        // recorded but the event is not sent.
        Sentry.getStoredClient().addShouldSendEventCallback(event -> sent.add(event.getMessage()) && false);
        CrashHandlerInstaller.install(app);
        CrashHandlerInstaller.install(app);

        ExceptionHandler.Signal nativeSignal = ExceptionHandler.getInstance().getOnExceptionCaught();
        nativeSignal.emit("native boom");
        ErrorLogSink logger = new ErrorReporting.ErrorReportingLogger();
        logger.log("java message");
        logger.log(new IOException("io failed"));
        IllegalStateException crash = new IllegalStateException("crash");
        // The installed handler reports the crash and then hands it on to the handler that was the
        // default before, which records it in handedOn.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of("native boom", "java message", "io failed", "crash"), sent);
        assertEquals(List.of(crash), handedOn);

        // Disabling shuts the client down, and later native or logged messages must not start it
        // again.
        ErrorReporting.setErrorReportingEnabled(app, false);
        assertFalse(Sentry.isInitialized());
        nativeSignal.emit("after");
        logger.log("after");
        assertFalse(Sentry.isInitialized());
    }

    @Test
    public void analyticsConfigFromUniqueIdAndMixpanelRule() {
        String id = prefs.getString("unique_id", null);
        // UUID.fromString throws if the stored id is not a UUID. onCreate must then keep that same
        // id rather than make a new one.
        UUID.fromString(id);
        ((MainApplication) app).onCreate();
        assertEquals(id, prefs.getString("unique_id", null));

        // When the key is absent, building the config stores force_disable_mixpanel as true, and
        // the config carries the same flag and the stored id.
        assertFalse(prefs.contains("force_disable_mixpanel"));
        AnalyticsConfig config = AnalyticsFactory.createAnalyticsConfig(app);
        assertTrue(prefs.getBoolean("force_disable_mixpanel", false));
        assertEquals(id, ReflectionHelpers.getField(config, "uniqueId"));
        assertEquals(true, ReflectionHelpers.getField(config, "forceDisableMixpanel"));
        // isMixpanelForceDisabled returns false when the system setting enable_mixpanel is 1. It
        // also returns false when that setting is 0 but the stored flag is false.
        Settings.System.putInt(resolver, "enable_mixpanel", 1);
        assertFalse(AnalyticsFactory.isMixpanelForceDisabled(app));
        Settings.System.putInt(resolver, "enable_mixpanel", 0);
        prefs.edit().putBoolean("force_disable_mixpanel", false).commit();
        assertFalse(AnalyticsFactory.isMixpanelForceDisabled(app));

        // Without a stored unique id, building the config throws IllegalStateException.
        prefs.edit().remove("unique_id").commit();
        assertThrows(IllegalStateException.class, () -> AnalyticsFactory.createAnalyticsConfig(app));
    }
}
