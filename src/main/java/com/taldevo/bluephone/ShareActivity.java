/*
 * Accepts send and view intents from other apps, opens the attached content through
 * ShareUriHandler, then closes. onResume runs handleIntent, which routes plain text to
 * handleSendText, other sent streams to handleSendStream and view intents to handleViewIntent; the
 * last two meet in handleUri. Remote URIs are opened at once, while local shareable ones first
 * need read-storage permission and must be resolved by the handler. The waitingForPermission flag
 * and onRequestPermissionsResult let the flow pause for the permission prompt and resume after a
 * grant. Every end path calls finish, apart from those waiting on the permission answer.
 */
package com.taldevo.bluephone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.utils.FileNameResolver;
import com.taldevo.services.sharing.ShareUriHandler;
import com.taldevo.services.sharing.ShareUriUtils;

//shows native Android share dialog and enables sharing outside the app
public class ShareActivity extends Activity {
    private static final String TAG = "ShareActivity";

    /**
     * Set while the rationale dialog is shown and cleared only by a grant; handleIntent does
     * nothing while it is true.
     */
    private boolean waitingForPermission = false;
    private static final int PERMISSION_REQUEST_CODE = 1001;

    private void showUnsupportedToast() {
        Toast.makeText(this, "Unsupported type", Toast.LENGTH_SHORT).show();
    }

    private void showShareFailedToast() {
        Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        AppLogger.debug(TAG, "onResume()");
        super.onResume();

        if (getIntent() == null) {
            finish();
            return;
        }

        handleIntent();
    }

    /**
     * Returns true when read-storage permission is held; otherwise it starts the request and
     * returns false, and the answer comes to onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        AppLogger.debug(TAG, "checkAndRequestPermissions()");
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            return false;
        } else {
            return true;
        }
    }

    // Helper method to show a dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Dismissing the dialog without a button, as with back or a tap outside, goes to the
        // cancel listener, which closes the activity.
        alertDialogBuilder.setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.debug(TAG, "onRequestPermissionsResult()");
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant counts only when exactly one permission was asked, it is read-storage, and
            // it was granted; any other shape falls to the denied branch.
            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.debug(TAG, "Permission granted");
                waitingForPermission = false;
                handleIntent(); // Permission granted, proceed
            } else {
                // Permission denied
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // User denied permission and selected "Don't ask again"
                    AppLogger.debug(TAG, "Permission not granted and can't ask again, showing toast");
                    Toast.makeText(this, "Can't share, Go to Settings > App Info > Virtoo, and enable Read Storage permission", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // User denied permission, but it's not "Don't ask again"
                    AppLogger.debug(TAG, "Permission not granted ask again ");
                    // Set before the dialog, so a resume while it is open skips handleIntent
                    // instead of requesting again.
                    waitingForPermission = true;
                    // Show a dialog to explain why the permission is needed
                    String message = "Access to Read Storage Permission is required for sharing files, continue?";
                    showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // OK only repeats the request; the flag stays set until the grant
                                // branch clears it and re-runs handleIntent.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User clicked OK button, request the permission again
                                    checkStoragePermission();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;

                            }
                        }
                    });
                }
            }
        }
    }

    private void handleIntent() {
        AppLogger.debug(TAG, "init()");

        if (waitingForPermission) {
            AppLogger.debug(TAG, "init() hold on");
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        AppLogger.debug(TAG, "Intent: " + intent);

        // A sent item with a declared type is split by MIME type: exactly text/plain goes to the
        // text path and every other type to the stream path. ACTION_VIEW is taken with no type
        // check.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.equals("text/plain")) {
                this.handleSendText(intent); // Handle text being sent
            } else {
                this.handleSendStream(intent);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            handleViewIntent(intent);
        } else {
            showShareFailedToast();
            finish();
        }
    }

    /**
     * Opens with an empty file name, because the text path has none.
     */
    private void openUriWithType(Uri uri, String type) {
        openUri(uri, type, "");
    }

    /**
     * Passes the URI, type and name to ShareUriHandler and closes on success. Any Throwable from
     * the lookup or the open is logged and shown as a failure toast, and the activity still
     * closes.
     */
    private void openUri(Uri uri, String type, String name) {
        AppLogger.debug(TAG, "invokeOpenUri() Uri=" + uri + " type=" + type);

        try {
            ShareUriHandler shareUriHandler = ServiceManager.getInstance().getService(ShareUriHandler.class);
            shareUriHandler.open(uri, type, name);
            finish();
        } catch (Throwable e) {
            AppLogger.error(TAG, "Failed invoking openUri error=" + e);
            showShareFailedToast();
            finish();
        }
    }

    private void handleSendStream(Intent intent) {
        // The stream URI may be null; handleUri turns that case into the failure toast.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        handleUri(uri, intent);
    }

    private void handleViewIntent(Intent intent) {
        // View intents carry their target in the data URI instead of an extra.
        Uri uri = intent.getData();

        handleUri(uri, intent);
    }

    private void handleUri(Uri uri, Intent intent) {
        // Any case that leaves this block without returning falls to the shared failure toast
        // below: a null URI, a URI that is neither remote nor shareable, or a resolve with no URI.
        if (uri != null) {
            String fileName = FileNameResolver.getFileName(uri, this);
            // A missing file name ends handling here, with the failure toast.
            if (Strings.isNullOrEmpty(fileName)) {
                AppLogger.error(TAG, "can't get file name from uri: " + uri.toString());
                showShareFailedToast();
                finish();
                return;
            }
            boolean remoteUri = ShareUriUtils.isRemoteUri(uri);
            boolean shareableUri = ShareUriUtils.isShareableUri(uri);

            AppLogger.debug(TAG, "handleUri() uri=" + uri + ", remoteUri=" + remoteUri + ", shareableUri=" + shareableUri + ", fileName=" + fileName);

            // Remote URIs skip the permission check and the resolution step.
            if (remoteUri) {
                // use the intent's type, else guess the mime type from the url
                String type = intent.getType();
                // A missing or empty intent type falls back to a type guessed from the URI string.
                if (type == null || type.isEmpty()) {
                    type = ShareUriUtils.getMimeType(uri.toString());
                }
                openUri(uri, type, fileName);
                return;
            }
            // local files
            if (shareableUri) {
                // Missing permission returns before finish, leaving the activity open for
                // onRequestPermissionsResult to resume the flow.
                if (checkStoragePermission()) {
                    ShareUriHandler shareUriHandler = ServiceManager.getInstance().getService(ShareUriHandler.class);
                    // The resolved URI, not the original, is opened, with the MIME type the
                    // handler reports for it; a null result URI falls to the failure path.
                    ShareUriHandler.ShareUriResult result = shareUriHandler.resolve(uri);

                    if (result.uri != null) {
                        openUri(result.uri, shareUriHandler.getMimeType(result.uri), fileName);
                        return;
                    }
                } else {
                    AppLogger.debug(TAG, "No storage permissions yet, waiting for user response");
                    return;
                }
            }
        }

        AppLogger.error(TAG, "handleUri() uri=" + uri);
        showShareFailedToast();
        finish();
    }

    private void handleSendText(Intent intent) {
        // The stream extra is read as a string only for the log line; it plays no part in the
        // decision.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String sharedStream = intent.getStringExtra(Intent.EXTRA_STREAM);

        AppLogger.debug(TAG, "Text: " + sharedText + " Subject: " + sharedSubject + " stream: " + sharedStream);

        // A text share with no EXTRA_TEXT is reported as unsupported.
        if (sharedText == null) {
            showUnsupportedToast();
            finish();
            return;
        }

        try {
            // check if we're sharing a URL
            Uri uri = ShareUriUtils.parseUri(sharedText);
            // Text that does not parse to a URI, or that parses to a non-remote one, is reported
            // as unsupported; only a remote URI is opened, with a type guessed from its string.
            if (uri == null) {
                showUnsupportedToast();
                finish();
                return;
            }
            if (ShareUriUtils.isRemoteUri(uri)) {
                openUriWithType(uri, ShareUriUtils.getMimeType(uri.toString()));
                return;
            }
            showUnsupportedToast();
            finish();
        } catch (Throwable e) {
            // Any Throwable while parsing or checking is shown as a share failure rather than as
            // unsupported.
            AppLogger.error(TAG, "handleSendText() failed to parse send text: " + sharedText + " error: " + e);
            showShareFailedToast();
            finish();
        }
    }
}
