/*
 * Activity that only hosts a one-button alert with the pointer advice, and closes itself when that
 * alert goes away.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.taldevo.alienware.mobileconnect.R;

/**
 * Shown when beaming starts with a non-default pointer speed: suggests setting it back.
 */
public class BeamingAdjustMousePointerDialogActivity extends Activity {
    private static final String TAG = "BeamingAdjustMousePointerDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.adjust_pointer_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Finishing on dismiss covers OK, back and an outside touch alike. Without
                        // it, the otherwise empty activity would stay on screen after the dialog
                        // is gone.
                        finish();
                    }
                })
                .show();
    }
}
