/*
 * Builds the explicit intent that opens CompanionActivity for one peer, with its address carried
 * in EXTRA_MAC_ADDRESS.
 */
package com.taldevo.bluephone.factory;

import android.content.Context;
import android.content.Intent;

import com.taldevo.bluephone.CompanionActivity;

public class CompanionIntentFactory {

    public static Intent createIntent(Context context, String peerAddress) {
        Intent intent = new Intent(context, CompanionActivity.class);
        intent.putExtra(CompanionActivity.EXTRA_MAC_ADDRESS, peerAddress);
        return intent;
    }
}
