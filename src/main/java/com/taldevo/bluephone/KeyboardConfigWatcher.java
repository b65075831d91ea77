/*
 * Watches configuration-change broadcasts and, when the reported keyboard type has changed, checks
 * for a hardware QWERTY keyboard with the system setting to also show the on-screen keyboard
 * turned off. In that case it opens SoftKeyboardEnablingActivity after a one-second delay.
 * register and unregister attach and detach the single receiver on the given context and are meant
 * to be called in pairs. shouldShowSoftKeyboardPrompt is public, so it can also be called
 * directly.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.taldevo.AppLogger;

public class KeyboardConfigWatcher {
    private static final String TAG = "KeyboardConfigWatcher";

    private final Context context;

    /**
     * Starts at -1, so the first broadcast always counts as a change; it is updated after each
     * change, whether or not a prompt is shown.
     */
    private int lastKeyboard = -1;
    private BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the manufacturer string contains samsung in any letter case, nothing is done
            // and lastKeyboard is not updated.
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                return;
            }
            Configuration conf = KeyboardConfigWatcher.this.context.getResources().getConfiguration();
            int keyboard = conf.keyboard;

            // report on keyboard changes
            if ( keyboard != lastKeyboard ) {
                AppLogger.debug(TAG, "Keyboard config changed: current=" + keyboard +
                        ", last=" + lastKeyboard);

                if (shouldShowSoftKeyboardPrompt(KeyboardConfigWatcher.this.context)) {
                    final Intent softKeyboardEnablingIntent =
                            new Intent( KeyboardConfigWatcher.this.context, SoftKeyboardEnablingActivity.class);
                    // Needed to start an activity from a context that may not be an activity.
                    softKeyboardEnablingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // start with a little delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardConfigWatcher.this.context.startActivity(softKeyboardEnablingIntent);
                        }
                    }, 1000);
                }

                lastKeyboard = keyboard;
            }
        }
    };

    public KeyboardConfigWatcher(Context context) {
        this.context = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(keyboardReceiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(keyboardReceiver);
    }

    private static boolean isHardKeyboardImeShown(Context context) {
        // Reads the secure setting show_ime_with_hard_keyboard; when it is absent, the default 0
        // counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), "show_ime_with_hard_keyboard", 0) == 1;
    }

    public static boolean shouldShowSoftKeyboardPrompt(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        int keyboard = conf.keyboard;

        // For example, a QWERTY keyboard with the setting at 0 gives true; a setting of 1 or any
        // other keyboard type gives false.
        return (keyboard == Configuration.KEYBOARD_QWERTY) && (!isHardKeyboardImeShown(context));
    }
}
