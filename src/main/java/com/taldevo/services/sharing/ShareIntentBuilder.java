package com.taldevo.services.sharing;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that offers a file uploaded by the PC to the user.
 */
public interface ShareIntentBuilder {
    Intent buildIntent(Uri uri, String mimeType);
}
