/*
 * Static logging facade with one method pair per level (tagged, and untagged using LOG_TAG). Each
 * level method writes to logcat before its level check. Only levels at or above logLevel then
 * optionally get a caller position appended, a second logcat write and, when Log_IN_FILE is set, a
 * line in ExceptionFile. getNewInstance sets LOG_TAG and re-reads SD card availability on every
 * call, so file output depends on it being called. startCal and Cal share curTime to time
 * consecutive steps.
 */
package com.galnovik.android.melridex.util;

import android.content.Context;
import android.util.Log;

import com.galnovik.android.melridex.exception.ExceptionFile;

public class MLog {
	/**
	 * 3 equals Log_Level_warn, so only w and e pass the level check; v, d and i reach logcat
	 * solely through their first, unconditional write.
	 */
	private static int logLevel = 3;

	private static final int Log_Level_verbose = 0;
	private static final int Log_Level_debug = 1;
	private static final int Log_Level_info = 2;
	private static final int Log_Level_warn = 3;
	private static final int Log_Level_error = 4;

	private static boolean Log_IN_FILE = false;
	private static boolean Log_WITH_POSTION = false;

	/**
	 * Null until getNewInstance runs, so untagged calls made before that pass a null tag.
	 */
	private static String LOG_TAG;

	public static MLog log = null;

	public static MLog getNewInstance(Context ctx) {
		if (log == null) {
			log = new MLog();
			LOG_TAG = "";
			Log_IN_FILE = true;
			Log_WITH_POSTION = false;
		}
		// Runs on every call, overriding the true set just above, so file output follows the
		// current SD card state.
		Log_IN_FILE = Utils.checkSDCard();
		return log;
	}

	private static long curTime;

	public static void startCal() {
		curTime = System.currentTimeMillis();
	}

	/**
	 * Logs the milliseconds since the last startCal or Cal at warn level, then restarts the clock.
	 * For example, curTime 1000 and now 1250 gives "x cost 250". Without a prior startCal, curTime
	 * is 0 and the figure is time since the epoch.
	 */
	public static void Cal(String log) {
		long time = System.currentTimeMillis();
		w(log + " cost " + (time - curTime));
		curTime = time;
	}

	public static void v(String msg) {
		v(LOG_TAG, msg);

	}

	public static void v(String tag, String info) {
		Log.v(tag, info);
		if (Log_Level_verbose >= logLevel) {
			if (Log_WITH_POSTION) {
				// Index 1 of a fresh Throwable's trace is this method's caller; for untagged calls
				// that is the one-argument overload, not the code that called it.
				StackTraceElement downStatck = new Throwable().getStackTrace()[1];
				info = info + " on " + downStatck.toString();
			}

			Log.v(tag, info);
			if (Log_IN_FILE)
				if ("".equalsIgnoreCase(tag)) {
					ExceptionFile.getInstance().writeErrorFile("VERBOSE: - " + info + "\n");
				} else {
					ExceptionFile.getInstance().writeErrorFile("VERBOSE: - " + tag + " - " + info + "\n");
				}
		}
	}

	public static void d(String msg) {
		d(LOG_TAG, msg);

	}

	public static void d(String tag, String info) {
		Log.d(tag, info);
		if (Log_Level_debug >= logLevel) {
			if (Log_WITH_POSTION) {
				StackTraceElement downStatck = new Throwable().getStackTrace()[1];
				info = info + " on " + downStatck.toString();
			}

			Log.d(tag, info);
			if (Log_IN_FILE)
				if ("".equalsIgnoreCase(tag)) {
					ExceptionFile.getInstance().writeErrorFile("DEBUG: - " + info + "\n");
				} else {
					ExceptionFile.getInstance().writeErrorFile("DEBUG: - " + tag + " - " + info + "\n");
				}
		}
	}

	public static void i(String info) {
		i(LOG_TAG, info);
	}

	public static void i(String tag, String info) {
		Log.i(tag, info);
		if (Log_Level_info >= logLevel) {
			if (Log_WITH_POSTION) {
				StackTraceElement downStatck = new Throwable().getStackTrace()[1];
				info = info + " on " + downStatck.toString();
			}

			Log.i(tag, info);
			if (Log_IN_FILE)
				if ("".equalsIgnoreCase(tag)) {
					ExceptionFile.getInstance().writeErrorFile("INFO: - " + info + "\n");
				} else {
					ExceptionFile.getInstance().writeErrorFile("INFO: - " + tag + " - " + info + "\n");
				}
		}
	}

	public static void w(String msg) {
		w(LOG_TAG, msg);

	}

	public static void w(String tag, String info) {
		Log.w(tag, info);
		if (Log_Level_warn >= logLevel) {
			if (Log_WITH_POSTION) {
				StackTraceElement downStatck = new Throwable().getStackTrace()[1];
				info = info + " on " + downStatck.toString();
			}

			Log.w(tag, info);
			if (Log_IN_FILE)
				if ("".equalsIgnoreCase(tag)) {
					ExceptionFile.getInstance().writeErrorFile("WARN: - " + info + "\n");
				} else {
					ExceptionFile.getInstance().writeErrorFile("WARN: - " + tag + " - " + info + "\n");
				}
		}
	}

	public static void e(String msg) {
		e(LOG_TAG, msg);

	}

	public static void e(String tag, String info) {
		// Null info skips this write. If a position is appended below, concatenation turns info
		// into "null on ...". Otherwise logcat gets "info null" under LOG_TAG, and the file line
		// ends in "null".
		if (info != null)
			Log.e(tag, info);
		if (Log_Level_error >= logLevel) {
			if (Log_WITH_POSTION) {
				StackTraceElement downStatck = new Throwable().getStackTrace()[1];
				info = info + " on " + downStatck.toString();
			}
			if (info != null) {
				Log.e(tag, info);
			} else {
				Log.e(LOG_TAG, "info null");
			}
			if (Log_IN_FILE)
				if ("".equalsIgnoreCase(tag)) {
					ExceptionFile.getInstance().writeErrorFile("ERROR: - " + info + "\n");

				} else {
					ExceptionFile.getInstance().writeErrorFile("ERROR: - " + tag + " - " + info + "\n");
				}
		}
	}

	/**
	 * Builds "title: " plus the exception's toString, for example "load: java.io.IOException: x".
	 * It then logs that at error level under LOG_TAG, so the title never acts as the tag.
	 */
	public static void e(String title, Exception e) {
		String msg;
		if (e == null) {
			msg = title + ": " + "null";
		} else {
			msg = title + ": " + e.toString();
		}
		e(msg);
	}

}
