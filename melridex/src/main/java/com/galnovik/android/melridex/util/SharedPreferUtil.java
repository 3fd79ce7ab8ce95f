package com.galnovik.android.melridex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed reads from the default SharedPreferences; a missing key gives "", 0, 0L, 0f or false.
 */
public class SharedPreferUtil {

	public static Object getParam(Context cxt, String type, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		if ("Integer".equals(type)) {
			return prefs.getInt(key, 0);
		} else if ("Boolean".equals(type)) {
			return prefs.getBoolean(key, false);
		} else if ("Long".equals(type)) {
			return prefs.getLong(key, 0L);
		} else if ("Float".equals(type)) {
			return prefs.getFloat(key, 0f);
		}
		return prefs.getString(key, "");
	}
}
