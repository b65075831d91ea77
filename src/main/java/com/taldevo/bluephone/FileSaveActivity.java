/*
 * Receives a send intent from another app, hands the attached stream URI to ShareFileManager to be
 * saved, then closes. Work starts in onResume, which runs handleIntent each time the activity
 * comes to the front. handleUri checks read-storage permission first; if it is missing, it returns
 * without finishing so onRequestPermissionsResult can resume the flow. The waitingForPermission
 * flag, shared by these methods, holds handleIntent back while the rationale dialog is open. No
 * content view is set, so the only visible output is toasts and dialogs.
 */
package com.taldevo.bluephone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.services.sharing.ShareFileManager;

//dialog for file saver by name, for use outside the app
public class FileSaveActivity extends Activity {
    private static final String TAG = "FileSaveActivity";

    /**
     * True while the rationale dialog is shown after a denial; it stays true through a repeat
     * request and is cleared only when the permission is granted.
     */
    private boolean waitingForPermission = false;
    /**
     * Links the request made in checkStoragePermission to the result delivered to
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    private void showCantShareToast() {
        Toast.makeText(this, getString(R.string.cant_share), Toast.LENGTH_SHORT).show();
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
     * Returns true when read-storage permission is already held; otherwise it starts the system
     * request and returns false, and the answer arrives later in onRequestPermissionsResult.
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
        // OK and Cancel share one listener, which tells them apart by the button code passed to
        // onClick.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.debug(TAG, "onRequestPermissionsResult()");
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant counts only when exactly one permission was asked, it is read-storage, and
            // it was granted; any other shape, such as an empty permissions array, falls to the
            // denied branch.
            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.debug(TAG, "Permission granted");
                waitingForPermission = false;
                // Re-runs the whole intent handling, which checks the permission again and now
                // goes on to the save.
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
                    // Set before the dialog, so a resume while it is open does not re-run
                    // handleIntent and issue a second request.
                    waitingForPermission = true;
                    // Show a dialog to explain why the permission is needed
                    String message = "Access to Read Storage Permission is required for sharing files, continue?";
                    showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // OK only repeats the request; the flag stays set until the grant
                                // branch clears it.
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

        // While the rationale dialog is up, the intent is left alone; onRequestPermissionsResult
        // resumes it after a grant.
        if (waitingForPermission) {
            AppLogger.debug(TAG, "init() hold on");
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        AppLogger.debug(TAG, "Intent: " + intent);

        // Only ACTION_SEND with a declared MIME type is handled; any other intent gets the
        // cannot-share toast and closes.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The file comes from the EXTRA_STREAM extra; it may be null, and handleUri reports
            // that case.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            this.handleUri(uri, intent);
        } else {
            showCantShareToast();
            finish();
        }
    }


    /**
     * Looks up the provider's display-name column for the URI. Any exception on the way, for
     * example from a null cursor, is caught and logged, and the starting empty string is returned.
     */
    private String queryDisplayName(Uri uri) {
        String displayName = "";
        try (Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            displayName = cursor.getString(nameIndex);
        } catch (Exception e) {
            AppLogger.error(TAG, "Unable to get file name, error: " + e.getMessage());
        }
        return displayName;
    }

    private void handleUri(Uri uri, Intent intent) {
        if (uri != null) {
            // Without permission this returns before finish, leaving the activity open for the
            // permission result.
            if (checkStoragePermission()) {
                ShareFileManager shareFileManager = ServiceManager.getInstance().getService(ShareFileManager.class);
                // A true save extra names the file by the URI's last path segment; otherwise the
                // provider's display name is used, which may be empty.
                if (intent.getBooleanExtra("save", false)) {
                    shareFileManager.saveFileFromUri(uri, uri.getLastPathSegment());
                } else {
                    String name = queryDisplayName(uri);
                    shareFileManager.saveFileFromUri(uri, name);
                }
            } else {
                AppLogger.debug(TAG, "No storage permissions yet, waiting for user response");
                return;
            }
        } else {
            AppLogger.error(TAG, "handleUri() uri=" + uri);
            showCantShareToast();
        }
        // Reached after a save call or after the null-URI toast, so both outcomes close the
        // activity.
        finish();
    }

}
