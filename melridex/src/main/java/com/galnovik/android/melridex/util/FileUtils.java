/*
 * Checks names given to files and builds list rows for the files already downloaded to the device.
 */
package com.galnovik.android.melridex.util;

import android.content.Context;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUtils {

	/** a name without path separators or characters that file systems reject */
	public static boolean isValidFileName(String name) {
		if (name == null || name.length() == 0 || name.length() > 255) return false;
		if (".".equals(name) || "..".equals(name)) return false;
		// Rejects backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
		// vertical bar and control characters 0x00–0x1f anywhere in the name; "a:b" fails and "a
		// b" passes.
		return !name.matches(".*[\\\\/:*?\"<>|\\x00-\\x1f].*");
	}

	/**
	 * The downloaded files and folders in dir (hidden ones left out), newest first. path is the
	 * cloud path, i.e. the local path below the user's folder.
	 */
	public static ArrayList<Details> getFileListByUpdated(Context cxt, File dir) {
		ArrayList<Details> list = new ArrayList<Details>();
		File[] files = dir == null ? null : dir.listFiles();
		// A null, missing or unreadable folder gives an empty list.
		if (files == null) return list;
		String root = MelridexContext.mSystemInfo.getUserSdPath();
		for (File f : files) {
			if (f.getName().startsWith(".")) continue;
			Details d = new Details();
			String abs = f.getAbsolutePath();
			// For example root "/sdcard/m" and file "/sdcard/m/docs/a.txt" give the path
			// "/docs/a.txt"; a file outside the root keeps its absolute path.
			d.setPath(root != null && abs.startsWith(root) ? abs.substring(root.length()) : abs);
			d.setName(f.getName());
			d.setObjectPath(abs);
			d.setModifyTime(f.lastModified());
			d.setFileType(f.isDirectory() ? 1 : 0);
			d.setIcon(f.isDirectory() ? "bt_folder" : FileTypeUtils.iconName(f.getName()));
			d.setSize(f.isDirectory() ? 0 : f.length());
			d.setSuccess(true);
			list.add(d);
		}
		Collections.sort(list, new Comparator<Details>() {
			@Override
			public int compare(Details a, Details b) {
				// Compares b to a, so the newest modify time comes first.
				return Long.valueOf(b.getModifyTime()).compareTo(a.getModifyTime());
			}
		});
		return list;
	}
}
