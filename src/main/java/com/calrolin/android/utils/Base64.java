/*
 * Wraps android.util.Base64. decode turns the platform's IllegalArgumentException for bad input
 * into the checked Base64DecoderException and keeps its message.
 */
package com.calrolin.android.utils;

/**
 * Base64 without line breaks.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
