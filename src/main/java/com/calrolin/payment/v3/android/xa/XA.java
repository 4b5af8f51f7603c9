/*
 * Builds one parameter set per event from the app, the user id, an event type of "update" or
 * "action", a key and a value, and passes it to Autoxa.sendLog. The two public methods differ only
 * in that type string.
 */
package com.calrolin.payment.v3.android.xa;

import com.calrolin.android.model.Params;

/**
 * A user's updates and actions for an app, logged through Autoxa.
 */
public class XA {

	public static void update(String app, String uid, String key, String value) {
		send(app, uid, "update", key, value);
	}

	public static void action(String app, String uid, String action, String value) {
		send(app, uid, "action", action, value);
	}

	private static void send(String app, String uid, String type, String key, String value) {
		Params p = new Params();
		p.addParameter("app", app);
		p.addParameter("uid", uid);
		p.addParameter("type", type);
		p.addParameter("key", key);
		p.addParameter("value", value);
		Autoxa.sendLog(p);
	}
}
