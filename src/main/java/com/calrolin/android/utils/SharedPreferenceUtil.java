/*
 * Reads and writes single typed values in a named private preferences file, opening the file on
 * each call. Getters return their default when the context is null: "" for the String getter
 * without a default, and false for the boolean one. Savers use the context directly, so they need
 * it non-null. Each save commits synchronously before returning.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared Preference Util
 * 
 * 
 */
public class SharedPreferenceUtil {

	public static String getStringParam(String fileName, Context context,
			String param) {
		if (context == null) {
			return "";
		}
		SharedPreferences pres = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		// A key absent from the file also yields "", so a missing key and a stored empty string
		// look the same.
		return pres.getString(param, "");
	}

	public static String getStringParam(String fileName, Context context,
			String param, String defaultValue) {
		if (context != null) {
			SharedPreferences pres = context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			defaultValue = pres.getString(param, defaultValue);
		}
		return defaultValue;
	}

	public static void saveStringParam(String fileName, Context context,
			String param, String value) {
		SharedPreferences pres = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString(param, value);
		// commit writes to disk on the calling thread, and its success result is ignored here.
		editor.commit();
	}

	public static boolean getBooleanParam(String fileName, Context context,
			String param) {
		boolean _return = false;
		if (context != null) {
			SharedPreferences pres = context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			// A stored false and an absent key both give false.
			_return = pres.getBoolean(param, _return);
		}
		return _return;
	}

	public static boolean getBooleanParam(String fileName, Context context,
			String param, boolean defValue) {
		if (context != null) {
			SharedPreferences pres = context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			defValue = pres.getBoolean(param, defValue);
		}
		return defValue;
	}

	public static void saveBooleanParam(String fileName, Context context,
			String param, boolean value) {
		SharedPreferences pres = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean(param, value);
		editor.commit();
	}

	public static void saveLongParam(String fileName, Context context,
			String param, long value) {
		SharedPreferences pres = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		// A key must be read with the getter of the type it was saved with; reading a saved long
		// through getIntParam makes SharedPreferences throw ClassCastException.
		editor.putLong(param, value);
		editor.commit();
	}

	public static long getLongParam(String fileName, Context context,
			String param, long defValue) {
		if (context != null) {
			SharedPreferences pres = context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			defValue = pres.getLong(param, defValue);
		}
		return defValue;
	}
	
	public static void saveIntParam(String fileName, Context context,
			String param, int value) {
		SharedPreferences pres = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putInt(param, value);
		editor.commit();
	}

	public static int getIntParam(String fileName, Context context,
			String param, int defValue) {
		if (context != null) {
			SharedPreferences pres = context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
			// defValue is overwritten only when a context is present, so it comes back unchanged
			// both for a null context and for a missing key.
			defValue = pres.getInt(param, defValue);
		}
		return defValue;
	}


}
