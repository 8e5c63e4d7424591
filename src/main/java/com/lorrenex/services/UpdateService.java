/*
 * Takes a download URL from the "url" extra, fetches it on a new thread into update.apk, then on
 * the main thread opens the installer for it and stops itself with that start's id. A missing or
 * empty URL stops the service at once. The download yields null on a non-200 reply or an I/O
 * error; then no installer opens, but the service still stops. Each start returns
 * START_NOT_STICKY.
 */
package com.lorrenex.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK (the "url" extra) in the background into the app's external
 * files directory, hands it to the package installer and stops.
 */
public class UpdateService extends Service {

	/**
	 * Bound to the main looper so the post-download steps (startActivity, stopSelf) run on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent is handled like a missing URL.
		final String url = intent != null ? intent.getStringExtra("url") : null;
		if (url == null || url.length() == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				final File apk = download(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (apk != null) {
							install(apk);
						}
						// stopSelf(startId) stops the service only if no later start has arrived,
						// so an overlapping start keeps it running for its own download.
						stopSelf(startId);
					}
				});
			}
		}.start();
		return START_NOT_STICKY;
	}

	/** Returns the downloaded file, or null when the download failed. */
	private File download(String url) {
		File dir = getExternalFilesDir(null);
		// Falls back to the internal files directory when external storage is unavailable or the
		// directory can't be created.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			dir = getFilesDir();
		}
		// One fixed name, so each successful download overwrites the last.
		File file = new File(dir, "update.apk");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (IOException ignored) {
			}
			if (conn != null) conn.disconnect();
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			// No installer, or file:// URIs refused (targetSdk 24+ on a device).
			e.printStackTrace();
		}
	}
}
