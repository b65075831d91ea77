package com.taldevo.services.storage;

import android.net.Uri;

import com.taldevo.AppLogger;
import com.taldevo.swig.media_model.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media the app added, e.g. documents saved from shares, in the order they came.
 */
public class StorageService {
    private static final String TAG = "StorageService";

    public static class Media {
        /**
         * True for media on the internal volume, false for external storage.
         */
        public final boolean internal;
        public final Uri uri;
        public final MediaType type;

        Media(boolean internal, Uri uri, MediaType type) {
            this.internal = internal;
            this.uri = uri;
            this.type = type;
        }
    }

    private final List<Media> media = new ArrayList<Media>();

    public synchronized void addMedia(boolean internal, Uri uri, MediaType type) {
        AppLogger.debug(TAG, "addMedia: " + type + " " + uri + " internal=" + internal);
        media.add(new Media(internal, uri, type));
    }

    public synchronized List<Media> getMedia() {
        return new ArrayList<Media>(media);
    }
}
