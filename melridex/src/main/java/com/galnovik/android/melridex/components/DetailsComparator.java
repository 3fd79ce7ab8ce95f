/*
 * Configured through setSort and setMode before sorting; compare settles folders against files
 * first, then orders within each group.
 */
package com.galnovik.android.melridex.components;

import com.galnovik.android.melridex.model.Details;

import java.util.Comparator;

/**
 * Orders a file list: folders first, then by name (sort 0) or time (sort 1), ascending (mode 0)
 * or descending (mode 1).
 */
public class DetailsComparator implements Comparator<Details> {
	private int sort = 0;
	private int mode = 0;

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int compare(Details a, Details b) {
		// Any non-zero file type counts as a folder; 0 is a file.
		boolean folderA = a.getFileType() != 0;
		boolean folderB = b.getFileType() != 0;
		if (folderA != folderB) {
			return folderA ? -1 : 1;
		}
		int r;
		if (sort == 1) {
			r = Long.valueOf(a.getModifyTime()).compareTo(b.getModifyTime());
		} else {
			r = name(a).compareToIgnoreCase(name(b));
		}
		// Negation comes after the folder check, so folders stay on top in both orders; with times
		// 5 and 9, ascending gives -1 and descending 1.
		return mode == 1 ? -r : r;
	}

	private static String name(Details d) {
		if (d.getName() != null) return d.getName();
		return d.getPath() == null ? "" : d.getPath();
	}
}
