/*
 * Stores each key's string value as a UTF-8 file, named by the key, in a directory under the app's
 * cache dir. JSONArray values are written as their text and parsed back on read. Writing null
 * deletes the key. A missing file, an I/O error or text that isn't a JSON array all read as null,
 * and write failures are only printed. get builds a fresh instance on each call, so instances
 * share state only through the files.
 */
package com.lorrenex.tools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Small key-value cache kept as one file per key under getCacheDir()/ACache, so values outlive
 * the process (until the cache is cleared). Missing or unreadable keys read as null.
 */
public class ACache {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File cacheDir;

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * The key is used as the file name just as given.
	 */
	private File file(String key) {
		return new File(cacheDir, key);
	}

	public void put(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		// The cache directory may have been emptied (cleared cache) since the last write.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			// The value is dropped without error when the directory can't be made.
			return;
		}
		OutputStream out = null;
		try {
			// FileOutputStream truncates, so a shorter value fully replaces a longer one.
			out = new FileOutputStream(file(key));
			out.write(value.getBytes(UTF8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public void put(String key, JSONArray value) {
		put(key, value == null ? null : value.toString());
	}

	public String getAsString(String key) {
		File f = file(key);
		if (!f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return new String(bytes.toByteArray(), UTF8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public JSONArray getAsJSONArray(String key) {
		String s = getAsString(key);
		if (s == null) {
			return null;
		}
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			// Text that doesn't parse as an array reads as absent instead of throwing.
			return null;
		}
	}

	public boolean remove(String key) {
		// False when the file didn't exist or couldn't be deleted.
		return file(key).delete();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
