/*
 * Sorts files into type subfolders under one root directory. The constructor creates the root and
 * the Other, Audio, Images and Videos folders, but not MMS_Attachments. getSaveSubDirName finds a
 * file's MIME type from its extension through MimeTypeMap and picks a folder from it. For example,
 * "clip.MP4" gives "mp4", then video/mp4, then Videos. application/zip goes to MMS_Attachments,
 * and a missing or unknown extension goes to Other.
 */
package com.taldevo.services.sharing;

import android.webkit.MimeTypeMap;

import com.taldevo.AppLogger;
import com.taldevo.utils.FileNameResolver;

import java.io.File;

public class ShareDirectoryProvider {
	private static final String TAG = "ShareDirectoryProvider";

	private final File rootDir;

	private static final String OTHER_DIR_NAME = "Other";
	private static final String AUDIO_DIR_NAME = "Audio";
	private static final String IMAGES_DIR_NAME = "Images";
	private static final String VIDEOS_DIR_NAME = "Videos";
	private static final String MMS_ATTACHMENTS_DIR_NAME = "MMS_Attachments";


	public ShareDirectoryProvider(File rootDir) {
		this.rootDir = rootDir;
		FileNameResolver.createDirectories(this.rootDir,
				new File(this.rootDir, OTHER_DIR_NAME),
				new File(this.rootDir, AUDIO_DIR_NAME),
				new File(this.rootDir, IMAGES_DIR_NAME),
				new File(this.rootDir, VIDEOS_DIR_NAME)
		);
	}

	public File getRootDir() {
		return this.rootDir;
	}

	public String getSaveSubDirName(String filename) {
		String ext = FileNameResolver.getExtension(filename);
		if (ext == null) {
			AppLogger.warn(TAG, "getSaveSubDirName: couldn't get extension for file: " + filename);
			return OTHER_DIR_NAME;
		}

		AppLogger.debug(TAG, "getSaveSubDirName: got extension " + ext + " for file: " + filename);

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		if (type == null) {
			AppLogger.warn(TAG, "getSaveSubDirName: couldn't get type for extension: " + ext);
			return OTHER_DIR_NAME;
		}

		type = type.toLowerCase();
		AppLogger.debug(TAG, "getSaveSubDirName: got type " + type + " for extension " + ext);

		if (type.startsWith("audio/")) {
			return AUDIO_DIR_NAME;
		} else if (type.startsWith("image/")) {
			return IMAGES_DIR_NAME;
		} else if (type.startsWith("video/")) {
			return VIDEOS_DIR_NAME;
		} else if (type.equals("application/zip")) {
			return MMS_ATTACHMENTS_DIR_NAME;
		} else {
			return OTHER_DIR_NAME;
		}
	}
}
