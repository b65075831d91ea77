/*
 * Copies incoming files into shared storage and reports saved documents to StorageService. start()
 * creates the app-cache directory that HttpShareServer uses for uploads, and the directory
 * provider under external storage. stop() drops the provider. saveFile and saveFileFromUri open a
 * source stream and pass it to saveFileInternal. That method normalizes the name, picks the type
 * folder when no directory is given and rejects names that resolve outside the target directory.
 * It then writes the file and can start a media scan, whose callback goes to processScanCompleted.
 */
package com.taldevo.services.sharing;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taldevo.AppLogger;
import com.taldevo.common.services.filetype.DetectorFactory;
import com.taldevo.common.services.filetype.detectors.DocumentDetector;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.storage.StorageService;
import com.taldevo.swig.media_model.MediaType;
import com.taldevo.utils.FileNameResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShareFileManager {
    private static final String TAG = "ShareFileManager";

    private static final String SHARED_FILES_DIR_NAME = "shared_files";

    private final Context context;
    private final String subDirName;
    /**
     * Set at construction and passed to FileNameResolver.saveToDirectory on every save. The
     * savePicture argument that HttpShareServer gives saveFile is used only as triggerRefresh.
     */
    private final boolean savePicture;

    private ShareDirectoryProvider shareDirProvider = null;
    private DocumentDetector documentChecker = DetectorFactory.getDocumentDetector();

    private File sharedFilesDir = null;

    public ShareFileManager(Context context, String subDirName, boolean savePicture) {
        this.context = context;
        this.subDirName = subDirName;
        this.savePicture = savePicture;
    }

    public void start() {
        // Creates "<app cache>/shared_files", which HttpShareServer.start() reads as its upload
        // cache.
        sharedFilesDir = new File(context.getCacheDir(), SHARED_FILES_DIR_NAME);
        if (!sharedFilesDir.exists()) {
            sharedFilesDir.mkdirs();
        }

        // The provider's constructor creates the root under external storage and its type folders.
        shareDirProvider = new ShareDirectoryProvider(new File(Environment.getExternalStorageDirectory(), subDirName));
    }

    public void stop() {
        // After this, a save without an explicit directory returns null.
        shareDirProvider = null;
    }

    public ShareDirectoryProvider getShareDirProvider() {
        return shareDirProvider;
    }

    public File getSharedFilesDir() {
        return sharedFilesDir;
    }

    public File saveFileFromUri(Uri uri, String name) {
        AppLogger.debug(TAG, "saveFileFromUri: uri=" + uri.toString() + " dstFileName=" + name);
        try {
            ContentResolver resolver = context.getContentResolver();
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                 FileInputStream fileStream = new FileInputStream(pfd.getFileDescriptor())) {
                // A null directory means the provider's root and type folder are used, and a media
                // scan is always requested. The try-with-resources closes both the stream and the
                // descriptor after the copy.
                return saveFileInternal(fileStream, null, name, savePicture, true);
            }
        } catch (SecurityException | IOException e) {
            AppLogger.error(TAG, "Unable to save file, uri=" + uri.toString() + ", error=" + e);
            return null;
        }
    }

    public File saveFile(File src, File dstDir, String fileName, boolean triggerRefresh) {
        AppLogger.debug(TAG, "saveFile: src=" + src.getAbsolutePath() + " dst=" + dstDir.getAbsolutePath() + " fileName=" + fileName + ", triggerRefresh=" + triggerRefresh);
        try {
            try (FileInputStream fileInputStream = new FileInputStream(src)) {
                return saveFileInternal(fileInputStream, dstDir, fileName, savePicture, triggerRefresh);
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "saveFile - got exception: " + e);
            return null;
        }
    }

    private File saveFileInternal(FileInputStream src, File dstDir, String name, boolean savePicture, boolean triggerRefresh) {
        name = FileNameResolver.normalizeFileName(name);
        if (dstDir == null || dstDir.equals("")) {
            if (shareDirProvider == null) {
                AppLogger.error(TAG, "ShareDirectoryProvider is null");
                return null;
            }
            // For example, "song.mp3" resolves to <root>/Audio.
            dstDir = new File(shareDirProvider.getRootDir(), shareDirProvider.getSaveSubDirName(name));
        }

        // A name that normalizes to null is rejected. So is one that resolves outside the
        // directory: "../a.jpg" in /x/Images becomes /x/a.jpg, which is not under "/x/Images/".
        if (name == null || !isInsideDirectory(dstDir, new File(dstDir, name))) {
            AppLogger.error(TAG, "saveFileInternal: file name resolves outside of " + dstDir.getAbsolutePath());
            return null;
        }

        File dstFile = FileNameResolver.saveToDirectory(src, dstDir, name, savePicture);
        if (dstFile == null) {
            return null;
        }

        if (triggerRefresh) {
            AppLogger.debug(TAG, "going to trigger media refresh");
            // The scan runs asynchronously, and its callback passes the scanned path and the
            // resulting Uri on to processScanCompleted.
            MediaScannerConnection.scanFile(context, new String[]{dstFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    processScanCompleted(path, uri);
                }
            });
        }

        return dstFile;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as /x/Images2/a does not match the
            // base /x/Images.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only files the detector classes as documents are added to StorageService, as DOCUMENT media.
     * A failed scan (null uri) adds nothing.
     */
    private void processScanCompleted(String path, Uri uri) {
        StorageService storageService = ServiceManager.getInstance().getService(StorageService.class);
        // The StorageService may not be registered, and then the scanned file is only logged.
        if (storageService == null) {
            Log.e(TAG, "processScanCompletedAfterSaveFile: storageService is null, can't process file at path=" + path);
            return;
        }

        boolean isDocument = documentChecker.isDocument(path);
        Log.d(TAG, "processScanCompletedAfterSaveFile: got isDocument=" + isDocument + " for file at path=" + path + ", uri=" + uri);
        if (isDocument && uri != null) {
            storageService.addMedia(false, uri, MediaType.DOCUMENT);
        }
    }

}
