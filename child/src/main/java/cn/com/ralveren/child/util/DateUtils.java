/*
 * Formats epoch-millisecond timestamps as text with a new SimpleDateFormat on each call, in the
 * default time zone, and returns null for a null time.
 */
package cn.com.ralveren.child.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * 按yyyy年MM月dd日 HH:mm格式化时间戳为字符串
	 */
	public static String format(Long time) {
		return format(time, "yyyy年MM月dd日 HH:mm");
	}

	/**
	 * 按指定格式格式化时间戳为字符串
	 */
	public static String format(Long time, String format) {
		if (time == null) {
			return null;
		}
		return new SimpleDateFormat(format).format(new Date(time));
	}
}
