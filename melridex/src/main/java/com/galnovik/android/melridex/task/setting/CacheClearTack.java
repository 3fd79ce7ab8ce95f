/*
 * Empties each cache root of its files while keeping the folder tree, and only then measures what
 * is left through CacheTack. The reported size is therefore 0 unless some delete failed.
 */
package com.galnovik.android.melridex.task.setting;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Deletes the files kept on the device (folders stay), then reports the new size like CacheTack.
 */
public class CacheClearTack extends CacheTack {

	public CacheClearTack(Context cxt, Handler handler) {
		super(cxt, handler);
	}

	@Override
	protected Long doInBackground(Void... params) {
		for (File root : roots()) {
			clear(root);
		}
		return super.doInBackground(params);
	}

	private void clear(File dir) {
		File[] children = dir.listFiles();
		// listFiles is null for a missing or unreadable folder, which is skipped.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				clear(child);
			} else {
				child.delete();
			}
		}
	}

}
