package com.galnovik.android.melridex.util;

import com.galnovik.android.melridex.common.MelridexContext;

/**
 * Path strings with "/" separators.
 */
public class PathUtils {

	/** "\" becomes "/" and repeated separators collapse: "a\\b//c" gives "a/b/c"; null stays null */
	public static String replacePath(String path) {
		if (path == null) return null;
		return path.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	/** "/a/b/c" gives "/a/b", "/a" gives "/" */
	public static String getParentPath(String path) {
		if (path == null) return null;
		String p = replacePath(path);
		if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		int i = p.lastIndexOf('/');
		if (i < 0) return "";
		return i == 0 ? "/" : p.substring(0, i);
	}

	/** "a.tar.gz" gives "gz"; no dot gives "" */
	public static String getExtensionName(String fileName) {
		if (fileName == null) return "";
		int dot = fileName.lastIndexOf('.');
		int slash = fileName.lastIndexOf('/');
		return dot > slash ? fileName.substring(dot + 1) : "";
	}

	/** true for a local path under the user's download folder */
	public static boolean isInApplicationFolder(String path) {
		String root = MelridexContext.mSystemInfo.getUserSdPath();
		if (path == null || root == null) return false;
		String p = replacePath(path);
		String r = replacePath(root);
		return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
	}
}
