package com.galnovik.android.melridex.util;

public class NumberUtils {

	/** true for a non-empty run of digits, e.g. a MediaStore id */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]+");
	}
}
