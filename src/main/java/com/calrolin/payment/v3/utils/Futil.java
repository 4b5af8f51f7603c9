/*
 * Reads a whole file into a string and writes a string over a whole file, both as UTF-8 bytes.
 * Each method closes its stream in finally, even when the read or write throws.
 */
package com.calrolin.payment.v3.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file reads and writes in UTF-8.
 */
public class Futil {

	public static String readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			// Sizes the buffer from the file's length. The loop stops at the end of the stream, so
			// if the file got shorter, only the bytes actually read are decoded.
			byte[] data = new byte[(int) f.length()];
			int read = 0;
			for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0;) {
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}

	public static void writeFile(File f, String content) throws IOException {
		// Opening the stream truncates any existing content, so the file ends up holding only the
		// new text.
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
