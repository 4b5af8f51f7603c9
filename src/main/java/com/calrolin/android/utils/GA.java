/*
 * Sends analytics events through one shared Tracker. init must run first: until it does, event
 * does nothing. init also prefixes both category names with the package name, and its null check
 * makes later calls do nothing, so the prefix is added only once.
 */
package com.calrolin.android.utils;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GA {
	private static final String ID = "UA-XXXXXXXX-X";

	private static String EVENT_CATE_PAY = "event_pay";
	private static String EVENT_CATE_USER = "event_user";

	private static Tracker tracker = null;

	public static void init(Context c) {
		if (tracker == null && c != null) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(c);
			ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			tracker = GoogleAnalytics.getInstance(c).getTracker(ID);
			// With package com.example.app, the pay category becomes "com.example.app:event_pay".
			EVENT_CATE_PAY = c.getPackageName() + ":" + EVENT_CATE_PAY;
			EVENT_CATE_USER = c.getPackageName() + ":" + EVENT_CATE_USER;
			L.i("337 Analytics Init");
		}

	}

	public static void event(String cate, String action, String label, Long val) {
		if (tracker != null)
			tracker.send(MapBuilder.createEvent(cate, action, label, val)
					.build());
	}

	/**
	 * Label and value stay null here, so the event carries only category and action.
	 */
	public static void pay_event(String action) {
		event(EVENT_CATE_PAY, action, null, null);
	}

	public static void pay_event(String action, String label) {
		event(EVENT_CATE_PAY, action, label, null);
	}

	public static void user_event(String action) {
		event(EVENT_CATE_USER, action, null, null);
	}

}
