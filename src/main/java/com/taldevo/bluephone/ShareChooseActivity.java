/*
 * Turns the URI and MIME type passed in its extras into an ACTION_VIEW chooser and finishes at
 * once, so the activity never stays on screen.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldevo.AppLogger;

/**
 * Offers a file uploaded by the PC to the apps that can view it, then closes.
 */
public class ShareChooseActivity extends Activity {
    private static final String TAG = "ShareChooseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = Uri.parse(getIntent().getStringExtra("ShareChooseActivity.EXTRA_URI"));
        String type = getIntent().getStringExtra("ShareChooseActivity.EXTRA_TYPE");
        AppLogger.debug(TAG, "onCreate: " + uri + " type=" + type);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, type);
        // The read grant lets whichever app the user picks open the URI without holding its own
        // permission on it.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with the system's default heading.
        startActivity(Intent.createChooser(viewIntent, null));
        finish();
    }
}
