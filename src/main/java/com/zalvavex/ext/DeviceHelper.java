/*
 * Gives the native game static entry points for device tasks: restart, exit, open a URL, create a
 * launcher shortcut, show a dialog, end other apps' background processes, clear the cache, read
 * manifest metadata and keep values. Every task acts on the activity returned by
 * BattleAlert2.getInstance(). Answers go back to native code only through invokeC, which the
 * dialog buttons use. The shortcut flag and the values stored by setValue share one private
 * preferences file.
 */
package com.zalvavex.ext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.ram2.BattleAlert2;

import java.io.File;

/**
 * The device actions the native game asks for, and the way back to it (invokeC).
 */
public class DeviceHelper {
	private static final String TAG = "ram2";
	/**
	 * setValue writes its keys into this same file, next to SHORTCUT_DONE.
	 */
	private static final String PREFS = "com.zalvavex.ram2.device";
	private static final String SHORTCUT_DONE = "shortcut_created";
	/** What invokeC reports to the native game for the button pressed in showAlertDialog. */
	public static final int INVOKE_DIALOG = 6;

	/** Hands what and text to the native game. */
	public static native void invokeC(int what, String text);

	/**
	 * Every helper goes through this call, so each one assumes getInstance returns a live
	 * activity.
	 */
	private static Activity game() {
		return BattleAlert2.getInstance();
	}

	public static void log(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/** Starts the game anew and closes this instance of it. */
	public static void restart() {
		Activity a = game();
		Intent start = new Intent(a, a.getClass());
		// CLEAR_TASK together with NEW_TASK removes the task's existing activities, so the new
		// start is the only instance left. finish then ends the calling instance.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		a.startActivity(start);
		a.finish();
	}

	public static void exitApp() {
		game().finish();
		// finish only schedules the activity's end, so killing the process right after ends it at
		// once, native state included.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void openUrl(String url) {
		game().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Asks the launcher for a shortcut that starts the game. */
	public static void createShortCut() {
		Activity a = game();
		ApplicationInfo info = a.getApplicationInfo();
		Intent start = new Intent(a, a.getClass()).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, a.getPackageManager().getApplicationLabel(info).toString());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, start);
		// Asks the launcher not to add a second shortcut for the same start intent.
		shortcut.putExtra("duplicate", false);
		// A resource id of 0 means the app declares no icon, so the icon extra is left out.
		if (info.icon != 0) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(a, info.icon));
		}
		a.sendBroadcast(shortcut);
	}

	/** Creates the shortcut the first time only. */
	public static void tryCreateShortcut() {
		SharedPreferences prefs = game().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The flag is written right after the broadcast, whatever the launcher does with it, so
		// later calls never ask again. commit writes it before returning.
		if (!prefs.getBoolean(SHORTCUT_DONE, false)) {
			createShortCut();
			prefs.edit().putBoolean(SHORTCUT_DONE, true).commit();
		}
	}

	/**
	 * Shows the native game's dialog; the button pressed goes back as invokeC(6, "code:OK") or
	 * "code:CANCEL". An empty cancel word leaves that button out.
	 */
	public static void showAlertDialog(String title, String text, String ok, String cancel, final String dlgCode) {
		// Because setCancelable(false) blocks back and outside taps from closing the dialog, the
		// only answers are the buttons.
		AlertDialog.Builder b = new AlertDialog.Builder(game()).setTitle(title).setMessage(text).setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						invokeC(INVOKE_DIALOG, dlgCode + ":OK");
					}
				});
		// isEmpty is true for both null and "", so either value leaves out the cancel button and
		// its "code:CANCEL" answer.
		if (!TextUtils.isEmpty(cancel)) {
			b.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					invokeC(INVOKE_DIALOG, dlgCode + ":CANCEL");
				}
			});
		}
		b.show();
	}

	/** Asks the system to end the other apps' background processes. */
	public static void killOtherApp() {
		Activity a = game();
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		// The list of installed apps includes the game itself, so its own package is skipped by
		// name. killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
		for (ApplicationInfo app : a.getPackageManager().getInstalledApplications(0)) {
			if (!app.packageName.equals(a.getPackageName())) {
				am.killBackgroundProcesses(app.packageName);
			}
		}
	}

	/** Empties the app's cache folder. */
	public static void trimCache() {
		File[] files = game().getCacheDir().listFiles();
		// listFiles gives null when the cache folder can't be listed, and the null check then ends
		// the loop.
		for (int i = 0; files != null && i < files.length; i++) {
			deleteDir(files[i]);
		}
	}

	public static boolean deleteDir(String path) {
		// A null or empty path returns false without touching any file.
		return !TextUtils.isEmpty(path) && deleteDir(new File(path));
	}

	/**
	 * Deletes the children depth-first and then the file itself. It returns only whether that last
	 * delete worked, so a child that can't be deleted leaves the folder non-empty and gives false.
	 */
	private static boolean deleteDir(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteDir(children[i]);
		}
		return f.delete();
	}

	public static String getMetaData(String name) {
		// Calls BattleAlert2 directly because getMetaData belongs to that class rather than to
		// Activity.
		return BattleAlert2.getInstance().getMetaData(name);
	}

	/** Keeps a value for the game across runs. */
	public static void setValue(String key, String value) {
		// commit writes the value before returning, so a later read in the same run sees it.
		game().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
