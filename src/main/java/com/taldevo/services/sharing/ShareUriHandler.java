package com.taldevo.services.sharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.common.hash.Hashing;
import com.taldevo.AppLogger;
import com.taldevo.swig.services.ShareServer;

import java.io.File;
import java.io.IOException;

/**
 * Runs the loopback HttpShareServer for one connection: local files are offered to the PC as its
 * URLs, and files the PC uploads are offered to the user through the ShareIntentBuilder.
 */
public class ShareUriHandler {
    private static final String TAG = "ShareUriHandler";

    public static class ShareUriResult {
        public final Uri uri;

        public ShareUriResult(Uri uri) {
            this.uri = uri;
        }
    }

    private final Context context;
    private final ShareServer shareServer;
    private final String fileProviderAuthority;
    private final boolean pictureBeamingEnabled;
    private final boolean uriShareEnabled;
    private final boolean shareReceiveEnabled;
    private final boolean shareSendEnabled;
    private final String uploadToken;
    private final ShareIntentBuilder intentBuilder;

    private HttpShareServer httpServer;
    private boolean beamingActive;
    private boolean pictureBeaming;

    public ShareUriHandler(Context context, ShareServer shareServer, String fileProviderAuthority,
                           boolean pictureBeamingEnabled, boolean uriShareEnabled,
                           boolean shareReceiveEnabled, boolean shareSendEnabled,
                           byte[] sessionKey, ShareIntentBuilder intentBuilder) {
        this.context = context;
        this.shareServer = shareServer;
        this.fileProviderAuthority = fileProviderAuthority;
        this.pictureBeamingEnabled = pictureBeamingEnabled;
        this.uriShareEnabled = uriShareEnabled;
        this.shareReceiveEnabled = shareReceiveEnabled;
        this.shareSendEnabled = shareSendEnabled;
        // Hex of the SHA-256 of the session key.
        this.uploadToken = Hashing.sha256().hashBytes(sessionKey).toString();
        this.intentBuilder = intentBuilder;
    }

    /**
     * Builds the server on the calling thread, whose Looper receives the upload callbacks. The PC
     * learns the port and upload token only when receiving files is enabled.
     */
    public void start() {
        httpServer = new HttpShareServer("127.0.0.1", 0, context, shareSendEnabled);
        httpServer.setListener(new HttpShareServer.FileUploadListener() {
            @Override
            public void onFileUploaded(File file) {
                offerUploadedFile(file);
            }
        });
        try {
            httpServer.start();
        } catch (IOException e) {
            AppLogger.error(TAG, "start: share server failed to start", e);
            return;
        }
        AppLogger.debug(TAG, "start: share server listening on port " + httpServer.getListeningPort());
        if (shareReceiveEnabled) {
            shareServer.setUploadInfo(httpServer.getListeningPort(), uploadToken);
        }
    }

    public void stop() {
        AppLogger.debug(TAG, "stop");
        httpServer.stop();
    }

    public void setBeamingActive(boolean active) {
        beamingActive = active;
        AppLogger.debug(TAG, "setBeamingActive: " + beamingActive);
        shareServer.setBeamingActive(active);
    }

    public void setPictureBeaming(boolean enabled) {
        if (!pictureBeamingEnabled) {
            AppLogger.warn(TAG, "setPictureBeaming: picture beaming is disabled");
            return;
        }
        pictureBeaming = enabled;
        AppLogger.debug(TAG, "setPictureBeaming: " + pictureBeaming);
        shareServer.setPictureBeaming(enabled);
    }

    /**
     * Tells the PC to open the uri. Remote URLs need URI sharing on; a failure is thrown to the
     * caller.
     */
    public void open(Uri uri, String type, String name) {
        if (ShareUriUtils.isRemoteUri(uri) && !uriShareEnabled) {
            throw new IllegalStateException("URI sharing is disabled");
        }
        AppLogger.debug(TAG, "open: " + uri + " type=" + type + " name=" + name);
        shareServer.openUri(uri.toString(), type, name);
    }

    /**
     * Registers a content: or file: uri with the server. The result's uri is null when it can't be
     * served.
     */
    public ShareUriResult resolve(Uri uri) {
        Uri served = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            served = httpServer.addFile(new File(uri.getPath()));
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            served = httpServer.addContentUri(uri);
        }
        AppLogger.debug(TAG, "resolve: " + uri + " -> " + served);
        return new ShareUriResult(served);
    }

    public String getMimeType(Uri uri) {
        return httpServer.getMimeType(uri);
    }

    public boolean isValidUploadToken(String token) {
        return shareReceiveEnabled && uploadToken.equals(token);
    }

    private void offerUploadedFile(File file) {
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
        String mimeType = ShareUriUtils.getMimeType(Uri.fromFile(file).toString());
        AppLogger.debug(TAG, "offerUploadedFile: " + file + " as " + uri + " type=" + mimeType);
        Intent intent = intentBuilder.buildIntent(uri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
