/*
 * Keeps a username and password pair in the private "elderenXMPP" shared preferences file.
 * saveElderenXMPP writes both keys, getElderenXMPP reads them back into a map, and judgeLoginPast
 * reports whether a usable username exists. All three methods open the same file by name, which is
 * the only state they share.
 */
package org.elderen.demoapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesUtil {

	private static final String Tag = "SharedPreferencesUtil";

	/**
	 * Reads the same "elderenXMPP" preferences file that saveElderenXMPP writes; a key never
	 * saved maps to null.
	 */
	public static Map<String, String> getElderenXMPP(Context context) {
		Map<String, String> elderenMap = new HashMap<String, String>();

		SharedPreferences s = context.getSharedPreferences("elderenXMPP",
				Context.MODE_PRIVATE);

		Log.i(Tag, "getElderenXMPP() ---- username:"
				+ s.getString("username", null));
		elderenMap.put("username", s.getString("username", null));
		elderenMap.put("password", s.getString("password", null));
		return elderenMap;
	}

	public static void saveElderenXMPP(Map<String, String> new_elderenMap, Context context) {
		Log.i(Tag,
				"saveElderenXMPP() ---- username:"
						+ new_elderenMap.get("username"));
		SharedPreferences s = context.getSharedPreferences("elderenXMPP",
				Context.MODE_PRIVATE);
		// Both keys go through one editor, so the single commit below applies them together.
		SharedPreferences.Editor edit = s.edit();
		edit.putString("username", new_elderenMap.get("username"));
		edit.putString("password", new_elderenMap.get("password"));
		// commit writes synchronously before returning, so a following getElderenXMPP or
		// judgeLoginPast sees the new values.
		edit.commit();
		return;
	}

	/**
	 * Returns whether a non-empty username has been saved.
	 */
	public static boolean judgeLoginPast(Activity activity) {
		boolean isLoginPast = false;

		SharedPreferences s = activity.getSharedPreferences("elderenXMPP",
				Context.MODE_PRIVATE);
		// An absent key (null) and a saved empty string both leave the result false.
		if (s.getString("username", null) != null
				&& !"".equals(s.getString("username", null))) {
			isLoginPast = true;
		}
		return isLoginPast;
	}

}
