/*
 * Receives the Play Store install-referrer broadcast, URL-decodes the referrer extra and saves it
 * to a file in the app's private files directory. The file is written once and never overwritten.
 * getReferrer returns the saved text, or null if no referrer has been saved yet.
 */
package com.calrolin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.FileUtil;
import com.calrolin.android.utils.L;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Tracker extends BroadcastReceiver {
	private final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String ELEX337TRACKERFILE = "ELEX337TRACKERFILE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if (action.equals(INSTALL_ACTION)) {
			String referrer = intent.getStringExtra("referrer");
			// The referrer is checked with Cutil.checkNull both before and after decoding, since
			// decoding can change the text.
			if (!Cutil.checkNull(new String[]{referrer})) {
				L.v("referrer:" + referrer);
				try {
					// Malformed percent escapes make decode throw IllegalArgumentException; the
					// catch below then logs the error and nothing is written.
					referrer = URLDecoder.decode(referrer, "utf-8");
					if (!Cutil.checkNull(new String[]{referrer})) {
						File file = new File(context.getFilesDir(), ELEX337TRACKERFILE);
						// Only the first referrer received is kept; later broadcasts leave the
						// existing file unchanged.
						if (!file.exists()) {
							FileUtil.writeFile(file.getAbsolutePath(), referrer);
						}
					}
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					L.e("referrer error");
				}
			}
		}
	}

	public static String getReferrer(Context context) {
		File file = new File(context.getFilesDir(), ELEX337TRACKERFILE);
		// Returns null until onReceive has written the file at least once.
		if (file.exists()) {
			return FileUtil.readFile(file.getAbsolutePath());
		}
		return null;
	}

}
