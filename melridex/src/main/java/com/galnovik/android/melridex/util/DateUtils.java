/*
 * Formats a millisecond time in the default locale, creating a new formatter on each call so that
 * none is shared across threads.
 */
package com.galnovik.android.melridex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** time in milliseconds, pattern as in SimpleDateFormat */
	public static String formateDate(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}
}
