/*
 * Update starts a worker thread that downloads the file at url into the app's external files
 * folder, or into internal storage when there is no external folder. It then posts an install
 * intent for the saved file to the UI thread. A failed step is logged through DeviceHelper.log and
 * shows nothing.
 */
package com.zalvavex.ext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new build of the game and offers it to the package installer.
 */
public class UpdateHelper {
	private final Activity activity;
	private final String url;

	public UpdateHelper(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public void Update() {
		new Thread() {
			public void run() {
				final File apk = download();
				if (apk != null) {
					// Starting an activity from the worker thread is avoided: the intent is sent
					// from the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(install);
						}
					});
				}
			}
		}.start();
	}

	private File download() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DeviceHelper.log("Update download failed: " + conn.getResponseCode());
				return null;
			}
			// getExternalFilesDir returns null when external storage isn't available, which is the
			// case that falls back to internal files.
			File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
			// The file takes the URL's last path segment as its name, so "a/b/game.apk" is saved
			// as "game.apk", and an existing file with that name is overwritten.
			File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			// Copies until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return apk;
		} catch (Exception e) {
			DeviceHelper.log(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
