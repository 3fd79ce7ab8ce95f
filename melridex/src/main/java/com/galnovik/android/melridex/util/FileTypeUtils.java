/*
 * Sorts file names by their ending, ignoring case, into the kinds the app shows icons for and
 * decides how to open. Every check goes through endsWith, so a null name matches nothing.
 */
package com.galnovik.android.melridex.util;

import java.util.Locale;

/**
 * File-name endings of the file kinds the app tells apart.
 */
public class FileTypeUtils {
	public static final String[] IMAGE = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };
	public static final String[] VIDEO = { ".mp4", ".3gp", ".avi", ".mkv", ".mov", ".wmv", ".flv",
			".rmvb", ".rm", ".mpg", ".mpeg", ".m4v" };
	public static final String[] AUDIO = { ".mp3", ".wav", ".wma", ".aac", ".amr", ".ogg", ".flac",
			".m4a", ".mid" };
	public static final String[] DOCUMENT = { ".doc", ".docx", ".wps", ".xls", ".xlsx", ".et",
			".ppt", ".pptx", ".dps", ".txt", ".pdf" };
	public static final String[] ARCHIVE = { ".zip", ".rar", ".7z", ".gz", ".tar" };
	public static final String[] APK = { ".apk" };

	/** documents WPS Office opens for editing (every DOCUMENT ending but pdf) */
	public static boolean checkCanOfficeEdit(String name) {
		// For example "a.txt" passes and "a.pdf" does not.
		return endsWith(name, DOCUMENT) && !checkIsPdf(name);
	}

	public static boolean checkIsPdf(String name) {
		return endsWith(name, new String[] { ".pdf" });
	}

	public static boolean checkIsImage(String name) {
		return endsWith(name, IMAGE);
	}

	/** drawable name of a file's type icon, from its name */
	public static String iconName(String name) {
		// The checks run top to bottom and the first match wins: "Report.DOCX" misses image, video
		// and audio and gives "bt_doc", and a name with no known ending gives "bt_unknown".
		if (endsWith(name, IMAGE)) return "bt_jpg";
		if (endsWith(name, VIDEO)) return "bt_avi";
		if (endsWith(name, AUDIO)) return "bt_mp3";
		if (endsWith(name, new String[] { ".doc", ".docx", ".wps" })) return "bt_doc";
		if (endsWith(name, new String[] { ".xls", ".xlsx", ".et" })) return "bt_xls";
		if (endsWith(name, new String[] { ".ppt", ".pptx", ".dps" })) return "bt_ppt";
		if (checkIsPdf(name)) return "bt_pdf";
		if (endsWith(name, new String[] { ".txt" })) return "bt_txt";
		if (endsWith(name, ARCHIVE)) return "bt_zip";
		if (endsWith(name, APK)) return "bt_apk";
		return "bt_unknown";
	}

	static boolean endsWith(String name, String[] endings) {
		if (name == null) return false;
		// Lowercasing with Locale.US keeps the comparison the same on every device, whatever the
		// case rules of the default locale.
		String lower = name.toLowerCase(Locale.US);
		for (String e : endings) {
			if (lower.endsWith(e.toLowerCase(Locale.US))) return true;
		}
		return false;
	}
}
