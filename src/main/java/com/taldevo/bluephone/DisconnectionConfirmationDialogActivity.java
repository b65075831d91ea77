/*
 * Asks the user to confirm ending the current PC session, naming the peer, and on confirmation
 * asks the bound MainService to disconnect. If no session is up when the activity starts, it
 * closes without showing anything.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;

public class DisconnectionConfirmationDialogActivity extends Activity {
    private static final String TAG = "DisconnectionConfirmationDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declared final so the anonymous click listener can capture it.
        final MainService.LocalBinder binder = MainService.getLocalBinder();
        // Checked before building the dialog, because the message needs the peer name and the
        // positive action needs the binder.
        if (binder == null || !binder.isAppConnected()) {
            AppLogger.debug(TAG, "onCreate: not connected");
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.disconnect_confirmation, binder.getPeerName()))
                .setPositiveButton(R.string.disconnect_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogger.debug(TAG, "disconnect confirmed");
                        // Only this button disconnects. Cancel has no listener and just dismisses
                        // the dialog.
                        binder.requestDisconnect();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every dismissal ends the activity, since it exists only to host the
                        // dialog.
                        finish();
                    }
                })
                .show();
    }
}
