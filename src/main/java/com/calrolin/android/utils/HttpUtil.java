/*
 * Performs a GET and returns the whole body as bytes, or as a String through getString. A status
 * other than 200 returns null without logging, while an exception is logged first and also yields
 * null.
 */
package com.calrolin.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GETs for callers already off the main thread; null when the request fails.
 */
public class HttpUtil {
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	public static byte[] getByteFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			L.e("Http Get Failed:" + url + " " + e);
			return null;
		} finally {
			// Disconnects on every path, including the early non-200 return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getString(String url) {
		byte[] data = getByteFromUrl(url);
		// Decodes with the platform default charset.
		return data == null ? null : new String(data);
	}
}
