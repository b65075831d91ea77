/*
 * Shows one padded text view naming the PC this phone is linked with. The name is looked up from
 * the address carried in the launching intent.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;

/**
 * Brings the app to the foreground for the PC named by EXTRA_MAC_ADDRESS.
 */
public class CompanionActivity extends Activity {
    private static final String TAG = "CompanionActivity";

    public static final String EXTRA_MAC_ADDRESS = "com.taldevo.bluephone.extra.EXTRA_MAC_ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String peerAddress = getIntent().getStringExtra(EXTRA_MAC_ADDRESS);
        AppLogger.debug(TAG, "onCreate: peer=" + peerAddress);

        // The lookup is skipped when the intent carries no address.
        PeerStore.PeerInfo peerInfo = peerAddress == null ? null : MainService.getPeerInfo(this, peerAddress);
        // An unknown peer falls back to showing its raw address. With no address at all, the
        // format argument is null.
        String peerName = peerInfo != null ? peerInfo.name : peerAddress;

        TextView message = new TextView(this);
        // setPadding takes pixels, so the margin is 48 px on every side whatever the screen
        // density.
        message.setPadding(48, 48, 48, 48);
        message.setText(getString(R.string.companion_linked_with, peerName));
        setContentView(message);
    }
}
