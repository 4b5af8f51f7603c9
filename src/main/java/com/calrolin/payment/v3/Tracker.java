/*
 * Receives the install-referrer broadcast, URL-decodes the referrer and saves it to a file in the
 * app's files directory, keeping only the first value ever written. getReferrer reads that file
 * back and returns null when it is absent or unreadable.
 */
package com.calrolin.payment.v3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrolin.android.utils.Cutil;
import com.calrolin.payment.v3.utils.Futil;
import com.calrolin.android.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Tracker extends BroadcastReceiver {
	private final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String ELEX337TRACKERFILE="ELEX337TRACKERFILE";

	public Tracker() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(INSTALL_ACTION)) {
			String referrer = intent.getStringExtra("referrer");
			if (!Cutil.checkNull(referrer)) {
				L.d("referrer:" + referrer);
				try {
					// Malformed percent escapes throw IllegalArgumentException, which is caught
					// below, so nothing gets written.
					referrer = URLDecoder.decode(referrer, "utf-8");
					if (!Cutil.checkNull(referrer)) {
						File f = new File(context.getFilesDir(), ELEX337TRACKERFILE);
						// Writes only when the file is absent, so later broadcasts never overwrite
						// the first stored referrer.
						if (!f.exists()) {
							Futil.writeFile(f, referrer);
						}
					}
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					L.e("referrer error");
				} catch (IOException e) {
					L.e("referrer file error");
					e.printStackTrace();
				} 
			}
		}
	}
	
	
	public static String getReferrer(Context context){
		File f=new File(context.getFilesDir(), ELEX337TRACKERFILE);
		if(f.exists()){
			try {
				// A read failure is only logged, and the method falls through to return null.
				return Futil.readFile(f);
			} catch (IOException e) {
				L.e("Error read referrer");
			}
		}
		return null;
	}
	
	
}
