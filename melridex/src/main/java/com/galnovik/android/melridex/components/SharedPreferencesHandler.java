/*
 * Stores a string set as one JSON array string under a key, and reads it back into an ordered set.
 */
package com.galnovik.android.melridex.components;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * String sets in SharedPreferences before API 11, stored as a JSON array string.
 */
public class SharedPreferencesHandler {

	public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValues) {
		String value = prefs.getString(key, null);
		if (value == null) {
			return defValues;
		}
		// Insertion order follows the array, and duplicate entries collapse into one.
		Set<String> set = new LinkedHashSet<String>();
		try {
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				set.add(array.getString(i));
			}
		} catch (JSONException e) {
			// A malformed stored value returns the default, discarding anything already read.
			return defValues;
		}
		return set;
	}

	public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key,
			Set<String> values) {
		if (values == null) {
			// A null set removes the key, so a later read returns the caller's default.
			return editor.remove(key);
		}
		JSONArray array = new JSONArray();
		for (String v : values) {
			array.put(v);
		}
		return editor.putString(key, array.toString());
	}
}
