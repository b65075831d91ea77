/*
 * A screen with one padded text view whose message is filled in with the app's name.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.taldevo.alienware.mobileconnect.R;

/**
 * Tells the user the connection service is disabled on this phone.
 */
public class ServiceRestrictedActivity extends Activity {
    private static final String TAG = "ServiceRestrictedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setPadding(48, 48, 48, 48);
        // The app name is passed as the format argument, so the message string must contain a
        // matching placeholder.
        message.setText(getString(R.string.service_restricted_message, getString(R.string.app_name)));
        setContentView(message);
    }
}
