/*
 * Logs under one fixed tag, dropping any message below the level held in output. Levels run from 1
 * to 5; after setLevel(4), only w and e print.
 */
package com.calrolin.android.utils;

import android.util.Log;

public class L {

	private static final String TAG = "Mobile337Android";
	
	public static final int VERBOSE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;


	private static int output = VERBOSE;

	public static void v(String msg) {
		if (output <= VERBOSE) {
			Log.v(TAG, msg);
		} 
	}

	public static void d(String msg) {
		if (output <= DEBUG) {
			Log.d(TAG, msg);
		} 
	}

	public static void i(String msg) {
		if (output <= INFO) {
			Log.i(TAG, msg);
		} 
	}

	public static void w(String msg) {
		if (output <= WARN) {
			Log.w(TAG, msg);
		} 
	}

	public static void e(String msg) {
		if (output <= ERROR) {
			Log.e(TAG, msg);
		} 
	}

	public static void setLevel(int lvl) {
		// Values outside 1 to 5 reset to VERBOSE, so setLevel(0) or setLevel(9) turns all output
		// on.
		if (lvl> ERROR || lvl< VERBOSE) {
			output = VERBOSE;
		} else {
			output = lvl;
		}
	}
}
