/*
 * Appends key/value pairs to host as an unencoded query string, putting ? before the first pair
 * and & before each later one.
 */
package cn.com.ralveren.child.util;

public class URLUtils {

	public static String url(String host, String... args) {
		StringBuilder builder = new StringBuilder();
		builder.append(host);
		for (int i = 0; i < args.length; i += 2) {
			if (i == 0) {
				builder.append("?" + args[i] + "=" + args[i + 1]);
			} else {
				builder.append("&" + args[i] + "=" + args[i + 1]);
			}
		}
		return builder.toString();
	}
}
