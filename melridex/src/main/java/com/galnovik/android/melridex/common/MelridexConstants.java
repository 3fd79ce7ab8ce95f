/*
 * Single constant naming the preferences file; every reader and writer must use this same name to
 * see the same values.
 */
package com.galnovik.android.melridex.common;

public class MelridexConstants {
	/** SharedPreferences file of the server addresses and login choices */
	public static final String prefs_serveraddr = "melridex_server_address";
}
