/*
 * Static process-wide settings: a fixed version, a one-way temporary-user flag, and a language
 * code chosen once from the default locale when the class loads.
 */
package com.calrolin.payment.v3;

import java.util.Locale;

public class Settings {
	private static String lang = "en";
	private static boolean tmpuserenable = false;
	private static final String version = "1.1.0";

	static {
		// Yields "en", "zh" or "tw": zh with country TW gives "tw", other Chinese locales keep
		// "zh", and any other language falls back to "en".
		lang = Locale.getDefault().getLanguage();
		if (lang.equals("en")) {
		} else if (lang.equals("zh")) {
			if(Locale.getDefault().getCountry().equals("CN")){
				lang = "zh";
			}
			if(Locale.getDefault().getCountry().equals("TW")){
				lang = "tw";
			}
		} else {
			 lang = "en";
		}
	}

	public static String getVersion() {
		return version;
	}

	public static void enableTmpUser() {
		tmpuserenable = true;
	}

	public static boolean isEnableTmpUser() {
		return tmpuserenable;
	}

	public static String getLanguage() {
		return lang;
	}
}
