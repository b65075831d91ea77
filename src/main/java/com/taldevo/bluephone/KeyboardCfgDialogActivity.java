/*
 * Hosts an alert that offers to open the physical keyboard settings. The activity exists only for
 * the dialog and finishes when the dialog is dismissed.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.taldevo.alienware.mobileconnect.R;

/**
 * Suggests setting the PC keyboard's layout in the phone's physical keyboard settings.
 */
public class KeyboardCfgDialogActivity extends Activity {
    private static final String TAG = "KeyboardCfgDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.keyboard_cfg_message)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes its intent from SoftKeyboardEnablingActivity so both screens open
                        // the same settings page. The alert dismisses itself after the click,
                        // which in turn finishes this activity.
                        startActivity(SoftKeyboardEnablingActivity.createKeyboardSettingsIntent());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, including Cancel, back or an outside touch, ends the
                        // activity.
                        finish();
                    }
                })
                .show();
    }
}
