/*
 * Initializes Parse once per process with two manifest metadata values read through the game, then
 * saves the current installation in the background. Later calls only save again and do not
 * initialize again.
 */
package com.zalvavex.ext;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.zalvavex.ram2.BattleAlert2;

/**
 * Registers the device for Parse push with the application id and client key of the manifest.
 */
public class ParseHelper {
	/**
	 * The flag is static, so it lasts for as long as the process does.
	 */
	private static boolean initialized = false;

	public static void registerPush() {
		BattleAlert2 game = BattleAlert2.getInstance();
		if (!initialized) {
			Parse.initialize(game, game.getMetaData("PARSE_APPLICATION_ID"), game.getMetaData("PARSE_CLIENT_KEY"));
			initialized = true;
		}
		ParseInstallation.getCurrentInstallation().saveInBackground();
		DeviceHelper.log("Parse push registered");
	}
}
