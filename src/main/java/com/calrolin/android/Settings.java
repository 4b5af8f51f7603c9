/*
 * Holds process-wide static settings. The language code is worked out once from the default locale
 * when the class loads, and the version string is fixed. A common user id can be set and read by
 * any caller. The base API URL is built by appending the language code as the last path segment.
 */
package com.calrolin.android;

import java.util.Locale;

public class Settings {
    private static String lang = "en";

    private static final String version = "2.0.3";

    static {
        // Runs once per process at class load, so changing the device locale later does not change
        // getLanguage until the process restarts.
        initLanguage();
    }

    public static String getVersion() {
        return version;
    }

    public static String getLanguage() {
        return lang;
    }

    /**
     * Maps the locale to one of three codes. English maps to "en". Chinese with country CN maps to
     * "zh", and with TW maps to "tw". Chinese with any other country, such as HK, keeps the raw
     * "zh". Every other language falls back to "en". Example: zh_TW gives "tw" and fr_FR gives
     * "en".
     */
    private static void initLanguage() {
        lang = Locale.getDefault().getLanguage();
        if (lang.equals("en")) {
            lang = "en";
        } else if (lang.equals("zh")) {
            if (Locale.getDefault().getCountry().equals("CN")) {
                lang = "zh";
            }
            if (Locale.getDefault().getCountry().equals("TW")) {
                lang = "tw";
            }
        } else {
            lang = "en";
        }
    }

    /**
     * Null until setCommonUid is called. The field is a plain static with no synchronisation, so
     * readers on other threads get whatever value was last written.
     */
    private static String commonUID = null;

    public static void setCommonUid(String uid) {
        Settings.commonUID = uid;
    }

    public static String getCommonUid() {
        return commonUID;
    }

    /**
     * The language is appended directly, so a zh_TW device gets a URL ending in "/tw".
     */
    public static String getBaseApiUrl() {
        return "https://web.337.com/" + getLanguage();
    }

}
