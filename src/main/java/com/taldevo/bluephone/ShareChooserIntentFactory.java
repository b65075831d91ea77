/*
 * Builds intents that open ShareChooseActivity, carrying the URI as a string and the MIME type as
 * extras, for use as the ShareIntentBuilder.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taldevo.services.sharing.ShareIntentBuilder;

public class ShareChooserIntentFactory implements ShareIntentBuilder {
    private Context context;

    public ShareChooserIntentFactory(Context context) {
        // Keeps the application context, so the factory does not hold on to the activity or
        // service that created it.
        this.context = context.getApplicationContext();
    }

    @Override
    public Intent buildIntent(Uri uri, String mimeType) {
        Intent shareIntent = new Intent(context, ShareChooseActivity.class);
        shareIntent.putExtra("ShareChooseActivity.EXTRA_URI", uri.toString());
        shareIntent.putExtra("ShareChooseActivity.EXTRA_TYPE", mimeType);
        return shareIntent;
    }
}
