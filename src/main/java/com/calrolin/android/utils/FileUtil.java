/*
 * Picks a storage directory and reads or writes whole text files. Storage is external when
 * mounted, otherwise the app's private files directory; reads and writes open, use and close their
 * streams within one call and report failures only by printing the stack trace.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Access File Util
 * 
 * 
 */
public class FileUtil {

	public static String getStoragePath(Context context) {
		String storagePath;
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			storagePath = Environment.getExternalStorageDirectory().toString();
		} else {
			storagePath = context.getFilesDir().toString();
		}
		return storagePath;
	}

	public static String readFile(String filePath) {
		FileReader reader = null;
		BufferedReader br = null;
		String content = "";
		try {
			reader = new FileReader(new File(filePath));
			br = new BufferedReader(reader);
			String line;
			// readLine drops line breaks, so lines are joined with nothing between them: a file
			// holding "a", a newline, then "b" comes back as "ab". On an error the text read so
			// far is returned, which is empty if opening failed.
			while ((line = br.readLine()) != null) {
				content += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * true only once the buffer is flushed to the file; a failed write or flush gives false.
	 */
	public static boolean writeFile(String filePath, String content) {
		FileWriter writer = null;
		BufferedWriter bw = null;
		try {
			// FileWriter without append replaces any earlier content of the file.
			writer = new FileWriter(new File(filePath));
			bw = new BufferedWriter(writer);
			bw.write(content);
			bw.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
