package com.lorrenex.tools;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cache size and clearing for the settings screen. Only caches are removed: preferences and
 * databases stay, so the user stays logged in.
 */
public class DataCleanManager {

	/** Empties the internal and external cache directories and each non-empty given path. */
	public static void cleanApplicationData(Context context, String... filepath) {
		cleanInternalCache(context);
		cleanExternalCache(context);
		if (filepath != null) {
			for (String path : filepath) {
				if (path != null && path.length() > 0) {
					deleteFilesByDirectory(new File(path), true);
				}
			}
		}
	}

	private static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir(), false);
	}

	private static void cleanExternalCache(Context context) {
		deleteFilesByDirectory(context.getExternalCacheDir(), false);
	}

	/** Deletes what is inside dir (recursively), and dir itself when self is true. */
	private static void deleteFilesByDirectory(File dir, boolean self) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFilesByDirectory(child, true);
			}
		}
		if (self) {
			dir.delete();
		}
	}

	/** Total size in bytes of the files under file (0 when null or missing). */
	public static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	/** Size with two decimals in B, KB, MB or GB, e.g. "1.50MB". */
	public static String getFormatSize(long bytes) {
		double size = bytes;
		String[] units = {"B", "KB", "MB", "GB"};
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[unit];
	}

	/** Formatted size of the files under file. */
	public static String getCacheSize(File file) {
		return getFormatSize(getFolderSize(file));
	}
}
