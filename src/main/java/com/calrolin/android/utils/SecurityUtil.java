/*
 * Hashes a string to a 32-character hex digest. Both checked exceptions become
 * IllegalStateException, since every Java platform must support MD5 and UTF-8.
 */
package com.calrolin.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	/**
	 * The lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String MD5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// %02x writes each byte as two unsigned hex digits: byte 10 becomes "0a" and byte
				// -1 becomes "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
