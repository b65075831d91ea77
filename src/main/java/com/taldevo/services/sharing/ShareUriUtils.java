package com.taldevo.services.sharing;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareUriUtils {
    private static final Pattern WEB_URL = Pattern.compile("https?://\\S*[^\\s)\\].,;:'\"!?]",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns the first http or https URL found in the text, without trailing punctuation, or null
     * when there is none.
     */
    public static Uri parseUri(String text) {
        Matcher matcher = WEB_URL.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return Uri.parse(matcher.group());
    }

    public static boolean isRemoteUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isShareableUri(Uri uri) {
        String scheme = uri.getScheme();
        return "content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /**
     * The type known for the URL's file extension, or null when it has none or it is unknown.
     */
    public static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext == null || ext.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }
}
