package com.taldevo.bluephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;

/**
 * Opens the setting that keeps the on-screen keyboard up while a hardware keyboard is attached.
 */
public class SoftKeyboardEnablingActivity extends Activity {
    private static final String TAG = "SoftKeyboardEnablingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, "onCreate: opening keyboard settings");
        Toast.makeText(this, R.string.soft_keyboard_hint, Toast.LENGTH_LONG).show();
        startActivity(createKeyboardSettingsIntent());
        finish();
    }

    /**
     * The physical keyboard screen (N+) holds the "show virtual keyboard" switch; earlier
     * versions have it under the input method settings.
     */
    static Intent createKeyboardSettingsIntent() {
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Settings.ACTION_HARD_KEYBOARD_SETTINGS : Settings.ACTION_INPUT_METHOD_SETTINGS;
        return new Intent(action);
    }
}
