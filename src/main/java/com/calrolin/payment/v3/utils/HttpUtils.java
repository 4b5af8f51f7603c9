/*
 * Sends either a GET or a form POST through one shared request method. That method re-encodes the
 * URL, applies the same connect and read timeout, and returns the UTF-8 body only for HTTP 200.
 * Any other status gives null, and so does any exception, which is logged through L.e first. The
 * connection is always disconnected in finally.
 */
package com.calrolin.payment.v3.utils;

import com.calrolin.android.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking requests for callers off the main thread; each gives the body, or null on failure.
 */
public class HttpUtils {

	public static String getStringFromUrl(String url, int seconds) {
		return request(url, null, seconds);
	}

	public static String postRequest(String url, Map<String, String> params, int seconds) {
		StringBuilder form = new StringBuilder();
		try {
			// Skips entries whose value is null and joins the rest with "&" in the map's iteration
			// order. For example, {a="x y", b=null} gives "a=x+y".
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() != null) {
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch exists only because encode
			// declares the exception.
			return null;
		}
		return request(url, form.toString(), seconds);
	}

	private static String request(String url, String form, int seconds) {
		HttpURLConnection conn = null;
		try {
			// Escapes what a URL can't hold (spaces, non-ASCII), as Android's own client does.
			URL u = new URL(url);
			conn = (HttpURLConnection) new URL(new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(),
					u.getQuery(), u.getRef()).toASCIIString()).openConnection();
			// The timeout is in milliseconds, so 15 seconds gives 15000 each for connecting and
			// for reading. A value of 0 means no timeout.
			conn.setConnectTimeout(seconds * 1000);
			conn.setReadTimeout(seconds * 1000);
			if (form != null) {
				// Enabling output before opening the output stream turns the request into a POST
				// that carries the form as its body.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 gives null, including other success codes such as 201 or
			// 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			L.e("Http request failed:" + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
